/*
 * Receives the result of the review-info request and starts the review UI only when that request
 * succeeded. On success it launches PlayCoreDialogWrapperActivity with an intent carrying the
 * review's confirmation intent, the caller's system UI flags and a ReviewResultReceiver. The
 * receiver shares a new Dispatcher whose task then gets a ReviewCompleteListener. The fragment
 * passed to the constructor is not stored.
 */
package settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import app.review.ReviewManager;
import app.review.ReviewResultReceiver;

import dispatch.Dispatcher;

import task.CompletionDispatcher;
import task.OnCompleteListener;
import task.Task;
import task.TaskExecutors;

import java.util.Objects;
import java.util.concurrent.Executor;

public class ReviewLaunchListener implements OnCompleteListener<ReviewInfo> {

    /**
     * Holds the review service; handler is the main-looper Handler the result receiver runs on.
     */
    public final ReviewManager reviewManager;
    public final Handler handler;
    public final Activity activity;

    public ReviewLaunchListener(
            SettingsFragment fragment,
            ReviewManager reviewManager,
            Handler handler,
            Activity activity
    ) {
        this.reviewManager = reviewManager;
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        // Nothing happens unless the task succeeded, so any other outcome skips the review silently.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();

            ReviewManager delegate = reviewManager;
            Activity activity1 = activity;
            Objects.requireNonNull(delegate);
            // Relies on SettingsItemClickListener having enabled the wrapper activity component
            // before this listener runs.
            Intent intent = new Intent(activity1, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.a());
            // Passes the current decor view's system UI visibility flags so the launched activity
            // receives the caller's window state.
            intent.putExtra("window_flags", activity1.getWindow().getDecorView().getWindowSystemUiVisibility());
            Dispatcher dispatcher = new Dispatcher();
            // The receiver and task1 are tied through the same dispatcher: the receiver is given
            // it, and task1 is the task it exposes.
            intent.putExtra("result_receiver", new ReviewResultReceiver(handler, dispatcher));
            activity1.startActivity(intent);
            Task task1 = dispatcher.task;
            ReviewCompleteListener reviewCompleteListener = new ReviewCompleteListener(this);
            Objects.requireNonNull(task1);

            // Register the listener and run it
            Executor executor = TaskExecutors.DIRECT_EXECUTOR;
            // The listener is queued before flushListeners runs; in the reverse order, the flush
            // would happen while the queue lacked this listener.
            task1.listenerQueue.addListener(new CompletionDispatcher<>(executor, reviewCompleteListener));
            task1.flushListeners();

        }
    }
}
