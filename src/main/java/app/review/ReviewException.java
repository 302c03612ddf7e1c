/*
 * Task failure for the review flow, either wrapping a cause or carrying a fixed Play Store
 * availability message.
 */
package app.review;

import task.TaskException;

public class ReviewException extends TaskException {

    public ReviewException(Throwable e) {
        super(e);
    }

    public ReviewException() {
        super("Play Store app is either not installed or not the official version");
    }
}
