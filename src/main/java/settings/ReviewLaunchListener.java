package settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.appcompat.widget.y_2;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import task.j_2;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Starts the review dialog through the Play Core wrapper activity once the review info request
 * completes.
 */
public class ReviewLaunchListener implements j4.a_2<ReviewInfo> {

    /**
     * Holds the y_2 wrapper, not f_2. Its l field is cast to Handler for the result receiver.
     */
    public final y_2 reviewManager;
    public final Activity activity;

    public ReviewLaunchListener(
            SettingsFragment fragment,
            y_2 reviewManager,
            Activity activity
    ) {
        this.reviewManager = reviewManager;
        this.activity = activity;
    }

    @Override
    public void a(j_2 task) {
        // Nothing happens unless task.e() is true, so any other outcome skips the review silently.
        if (task.e()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.d();

            y_2 delegate = reviewManager;
            Activity activity1 = activity;
            Objects.requireNonNull(delegate);
            Intent intent = new Intent(activity1, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.a());
            // Carries the current window's system UI visibility flags over to the wrapper
            // activity.
            intent.putExtra("window_flags", activity1.getWindow().getDecorView().getWindowSystemUiVisibility());
            f5.d_2 dispatcher = new f5.d_2(13);
            intent.putExtra("result_receiver", new h4.b_2((Handler) delegate.l, dispatcher));
            activity1.startActivity(intent);
            j_2 task1 = (j_2) dispatcher.k;
            ReviewCompleteListener reviewCompleteListener = new ReviewCompleteListener(this);
            Objects.requireNonNull(task1);

            // Register the listener and run it
            Executor executor = j4.d_2.a;
            task1.b.a(new j4.e_2<>(executor, reviewCompleteListener));
            task1.c();

        }
    }
}
