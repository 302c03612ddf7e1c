/*
 * When the service answers, the connection is released first, then the task's callback gets a
 * ReviewInfoImpl built from the returned confirmation intent.
 */
package app.review;

import android.app.PendingIntent;
import android.os.Bundle;

import playcore.IInAppReviewServiceCallback;

/**
 * Receives the review service's answer to a {@link ReviewFlowTask}: lets the service go and
 * completes the task with a {@link ReviewInfoImpl} around the bundle's "confirmation_intent".
 */
public final class ReviewInfoCallback extends IInAppReviewServiceCallback.Stub {

    public final ReviewFlowTask flowTask;

    public ReviewInfoCallback(ReviewFlowTask flowTask) {
        this.flowTask = flowTask;
    }

    @Override
    public final void onResult(Bundle result) {
        flowTask.manager.connection.unbind();
        // A bundle without "confirmation_intent" gives null here, and the task still completes,
        // wrapping null.
        flowTask.callback.dispatch(new ReviewInfoImpl((PendingIntent) result.getParcelable("confirmation_intent")));
    }
}
