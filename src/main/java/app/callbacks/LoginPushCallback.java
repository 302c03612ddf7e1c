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
    public void onTokenReceived(String token) {
        Log.i(activity.tag, token);
    }

    @Override
    public void onServerUpdated(boolean sentSuccessfully) {
        Log.i(activity.tag, "onSendToken: HA ENVIADO EL TOKEN");
        if (sentSuccessfully) {
            activity.openMain();
        }
    }

    @Override
    public void onRequestPrepared(final Map<String, String> params) {
        // The alert works on views, so it is posted to the UI thread rather than shown from the
        // calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showDialog(params.get("title"), params.get("message"));
            }
        });
    }

    @Override
    public void onFailure(final RemoteMessage.Notification notification) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showDialog(notification.getTitle(), notification.getBody());
            }
        });
    }
}
