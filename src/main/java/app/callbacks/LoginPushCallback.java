/*
 * Push-registration callbacks for the login screen: errors are only logged, a server update opens
 * the main screen only when the token was unchanged, and incoming data or notification messages
 * appear as dialogs.
 */
package app.callbacks;

import android.util.Log;

import com.taldevel.lightofworkandroid.LoginActivity;

import com.google.firebase.messaging.RemoteMessage;
import app.push.register.PushRegistrar;

import java.util.Map;

public class LoginPushCallback extends PushRegistrar.RegisterListener {
    public final LoginActivity activity;

    public LoginPushCallback(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String error) {
        Log.i(activity.tag, error);
    }

    @Override
    public void onServerUpdated(boolean tokenUnchanged) {
        Log.i(activity.tag, "onSendToken: HA ENVIADO EL TOKEN");
        if (tokenUnchanged) {
            activity.openMain();
        }
    }

    @Override
    public void onMessageReceived(final Map<String, String> params) {
        // runOnUiThread moves dialog display onto the activity's UI thread, since these callbacks
        // need not arrive on it; title and message come from the data map's keys.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showDialog(params.get("title"), params.get("message"));
            }
        });
    }

    @Override
    public void onReceiveNotification(final RemoteMessage.Notification notification) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showDialog(notification.getTitle(), notification.getBody());
            }
        });
    }
}
