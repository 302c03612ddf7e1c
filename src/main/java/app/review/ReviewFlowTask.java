package app.review;

import dispatch.Dispatcher;

import playcore.TaskCallback;

public final class ReviewFlowTask extends TaskCallback {

    public final ReviewManager manager;
    public final Dispatcher completionTask;
    public final Dispatcher callback;

    /**
     * Each task gets its own completion dispatcher; none is shared between tasks.
     */
    public ReviewFlowTask(ReviewManager manager, Dispatcher callback) {
        this.manager = manager;
        this.completionTask = new Dispatcher("OnRequestInstallCallback");
        this.callback = callback;
    }
}
