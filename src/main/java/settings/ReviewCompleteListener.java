/*
 * Completion callback for the launched review flow; it ignores both the constructor argument and
 * the finished task.
 */
package settings;

import task.OnCompleteListener;
import task.Task;

public class ReviewCompleteListener implements OnCompleteListener<Void> {
    public ReviewCompleteListener(ReviewLaunchListener reviewLaunchListener) {
    }

    @Override
    public void onComplete(Task task) {
    }
}
