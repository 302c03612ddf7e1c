package settings;

import task.j_2;

/**
 * Receives the outcome of the review flow and takes no action on it.
 */
public class ReviewCompleteListener implements j4.a_2<Void> {
    public ReviewCompleteListener(ReviewLaunchListener reviewLaunchListener) {
    }

    @Override
    public void a(j_2 task) {
    }
}
