/*
 * Push-registration callbacks for the main screen: errors are logged, and each incoming data or
 * notification message is logged, then shown through MainActivity.showMessage on the UI thread.
 */
package app.callbacks;

import android.util.Log;

import com.taldevel.lightofworkandroid.MainActivity;

import com.google.firebase.messaging.RemoteMessage;
import app.push.register.PushRegistrar;

import java.util.Map;

public class MainPushCallback extends PushRegistrar.RegisterListener {
    public final MainActivity activity;

    public MainPushCallback(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onError(String error) {
        Log.i(activity.tag, error);
    }

    @Override
    public void onMessageReceived(final Map<String, String> params) {
        Log.i(activity.tag, "onShowApiNotification: " + params.toString());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Absent title or message keys give null from the map, which is passed on
                // unchanged.
                MainActivity.showMessage(activity, params.get("title"), params.get("message"));
            }
        });
    }

    @Override
    public void onReceiveNotification(final RemoteMessage.Notification notification) {
        Log.i(activity.tag, "onShowFirebaseNotification: " + notification.toString());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Title and body come straight from the Firebase notification, and either may be
                // null.
                MainActivity.showMessage(activity, notification.getTitle(), notification.getBody());
            }
        });
    }
}
