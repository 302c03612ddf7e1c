package app.review;

import android.os.Bundle;

import dispatch.Dispatcher;

import playcore.TaskCallback;

public final class ReviewFlowTask extends TaskCallback {

    public final ReviewManager manager;
    public final Dispatcher logger;
    public final Dispatcher callback;

    /**
     * Each task gets its own logger; none is shared between tasks.
     */
    public ReviewFlowTask(ReviewManager manager, Dispatcher callback) {
        super(callback);
        this.manager = manager;
        this.logger = new Dispatcher("OnRequestInstallCallback");
        this.callback = callback;
    }

    /**
     * Asks the bound review service for a review flow; {@link ReviewInfoCallback} completes the
     * task with its answer.
     */
    @Override
    protected void execute() throws Exception {
        manager.connection.service.requestInAppReview(
                manager.packageName, new Bundle(), new ReviewInfoCallback(this));
    }
}
