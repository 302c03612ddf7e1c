/*
 * Relays push events to an app-supplied PushListener and starts the Firebase messaging service
 * once registration finishes. Each relay callback logs, then passes its argument on, dropping it
 * while listener is null. registerFinish needs context to be set first. It builds an intent for
 * PushLibFirebaseMessagingService that carries a PendingIntent extra under "app", and it starts
 * the service in the foreground on Android O and later or as a plain service on earlier releases.
 */
package push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.taldevel.lightofworkandroid.prlib.PushLibFirebaseMessagingService;
import com.dorrovio.register.RegisterLibListener;
import com.dorrovio.utils.Logger;

import app.push.register.PushOptions;

import java.util.Map;

public class PushManager implements PushListener, RegisterLibListener {

    public int state = 0;
    public PushListener listener = null;
    public Context context;
    /** Notification colour, 0 for none. */
    public int color;
    public PushOptions options = new PushOptions();
    public PushLibFirebaseMessagingService service = new PushLibFirebaseMessagingService();

    public PushManager() {
        // These Logger settings are made through static calls, so they affect every Logger user,
        // not only this manager.
        Logger.setLoggingActive(true);
        Logger.setLoggingLevel(Logger.LOG_LEVEL.verbose);
        Logger.setTag("PushLib");
        Logger.v("PushLib - PushLib", "Constructor");
    }

    public void onMessageReceived(Map<String, String> data) {
        Logger.d("PushLib", "onReceiveMessage");
        // Callbacks are dropped while no listener is set.
        if (listener != null) {
            listener.onMessageReceived(data);
        }
    }

    public void onRegisterToken(String token) {
        Logger.d("PushLib", "Register Token");
        if (listener != null) {
            listener.onRegisterToken(token);
        }
    }

    public void onUpdateToken(String token) {
        Logger.d("PushLib", "Update Token");
        if (listener != null) {
            listener.onUpdateToken(token);
        }
    }

    public void onReceiveNotification(RemoteMessage.Notification notification) {
        Logger.d("PushLib", "onReceiveNotification");
        if (listener != null) {
            listener.onReceiveNotification(notification);
        }
    }

    @Override
    public void onError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void registerFinish() {
        Logger.v("PushLib - PushLib", "registerFinish");
        // context must be non-null here, because building an Intent from a component class reads
        // the package name from the context.
        Intent pushServiceIntent = new Intent(context, PushLibFirebaseMessagingService.class);
        // The PendingIntent wraps an empty Intent with request code 0 and reaches the service only
        // as the "app" extra.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(context,
                        0,
                        new Intent(),
                        0);
        pushServiceIntent.putExtra("app", replyPendingIntent);

        // From Android O, background service starts are restricted, so startForegroundService is
        // used. A service started that way must call startForeground soon after.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(pushServiceIntent);
        } else {
            context.startService(pushServiceIntent);
        }
    }
}
