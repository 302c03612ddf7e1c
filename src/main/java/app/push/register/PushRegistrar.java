/*
 * Connects the app to a push-messaging library and keeps the app server informed of the device
 * token. register() builds a PushManager whose listener relays token, message, notification and
 * error events to this object's RegisterListener. It also writes icon and colour settings to
 * shared preferences, installs the manager on the messaging service and with RegisterLib, and
 * starts registration. New or updated tokens flow into sendToken, which stores the token and, when
 * a user hash is stored, posts it to the server through ServerClient, reporting the outcome to the
 * same listener. The listener field may be null, so every relay checks it first.
 */
package app.push.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.callbacks.MapHelper;

import com.taldevel.lightofworkandroid.R;
import com.taldevel.lightofworkandroid.prlib.PushLibFirebaseMessagingService;
import com.dorrovio.register.RegisterLib;
import com.dorrovio.utils.Logger;

import common.LogUtils;

import com.google.firebase.messaging.RemoteMessage;

import push.PushListener;
import push.PushManager;

import app.worktime.ServerClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class PushRegistrar {
    public Context context;
    public RegisterListener listener;
    /** The device token request's client, referenced until the reply (its Connexion is held only weakly). */
    public ServerClient tokenClient;
    public String TAG = LogUtils.start("LOW - ").append(PushRegistrar.class.getSimpleName()).toString();

    public PushRegistrar(Context context) {
        this.context = context;
    }

    public void register() {
        // Resources.getColor reads the colour on every API level; from API 23 the Context overload
        // replaces the value, so both paths give colorPrimary.
        int notificationColor = this.context.getResources().getColor(R.color.colorPrimary);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationColor = this.context.getColor(R.color.colorPrimary);
        }

        PushManager pushManager = new PushManager();
        // The manager passes each push event on to this listener, which hands it to the screen's
        // callbacks: a new token is stored and sent to the server, a message is shown.
        pushManager.listener = new PushListener() {
            @Override
            public void onRegisterToken(String token) {
                sendToken(token, true);
            }

            @Override
            public void onUpdateToken(String token) {
                sendToken(token, true);
            }

            @Override
            public void onMessageReceived(Map<String, String> data) {
                if (PushRegistrar.this.listener != null) {
                    PushRegistrar.this.listener.onMessageReceived(data);
                }
            }

            @Override
            public void onReceiveNotification(RemoteMessage.Notification notification) {
                if (PushRegistrar.this.listener != null) {
                    PushRegistrar.this.listener.onReceiveNotification(notification);
                }
            }

            @Override
            public void onError(String error) {
                if (PushRegistrar.this.listener != null) {
                    PushRegistrar.this.listener.onError(error);
                }
            }
        };
        pushManager.color = notificationColor;
        Log.i(this.TAG, "Incializamos register");
        Context context = this.context;
        // Settings read by the push library
        SharedPreferences.Editor editor = context.getSharedPreferences("dorrovio_Settings", 0).edit();
        editor.putString("appHash", "YOUR_APP_HASH");
        editor.putInt("idLogoSmall", R.drawable.ic_notification_lollipop_white);
        editor.putInt("idLogoLarge", R.drawable.ic_notification_lollipop_blue_background);
        // Written only when non-zero, so a colorPrimary that resolves to 0 leaves any earlier
        // idColorResource value in place.
        int color = pushManager.color;
        if (color != 0) {
            editor.putInt("idColorResource", color);
        }
        editor.apply();
        // Throws NullPointerException before any registration starts if the manager has no options
        // object.
        Objects.requireNonNull(pushManager.options);
        // This is a static field, so the most recent register() call decides which manager the
        // messaging service class reaches.
        PushLibFirebaseMessagingService.listener = pushManager;
        pushManager.context = context;
        PushListener pushListener = pushManager.listener;
        if (pushListener != null) {
            Log.i(this.TAG, "getVersion: 2.0531");
        }
        RegisterLib registerLib = new RegisterLib(context);
        // The manager itself receives RegisterLib's callbacks, so its listener, colour and context
        // must all be set before register is called below.
        registerLib.setRegisterLibListener(pushManager);
        registerLib.setWaitUntilGPSAdquiredToRegister(Boolean.TRUE);
        registerLib.register("push", "2.0531", "", "YOUR_APP_HASH");
        Logger.v("PushLib - PushLib", "registerPush");
    }

    public void sendToken(String tkn, boolean hasChanged) {
        Log.i(this.TAG, "sendToken");
        // Captured for the reply callback. The push callbacks pass hasChanged = true, so from them
        // onServerUpdated receives false.
        final boolean tokenUnchanged = !hasChanged;
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("TaldeVel_shared_preferences", 0);
        if (hasChanged) {
            // The token is saved whenever it has changed, even when no user hash exists yet and
            // nothing is sent.
            sharedPreferences.edit().putString("TaldeVel_tokenPush", tkn).apply();
        }

        // The server request is made only when a user hash is stored and non-empty.
        if (!sharedPreferences.getString("TaldeVel_usr_hash", "").equalsIgnoreCase("")) {
            ServerClient serverClient = new ServerClient();
            this.tokenClient = serverClient;
            serverClient.context = this.context;
            serverClient.listener = new ServerClient.ResponseHandler() {
                @Override
                public void onDeviceToken(JSONObject response) {
                    if (PushRegistrar.this.listener != null) {
                        PushRegistrar.this.listener.onServerUpdated(tokenUnchanged);
                    }

                }

                @Override
                public void onRequestError(String errorMsg) {
                    if (PushRegistrar.this.listener != null) {
                        // Errors go to onError with the error message as its argument.
                        PushRegistrar.this.listener.onError(errorMsg);
                    }

                }
            };
            // For a device set to en_US, the payload carries languageCode en and language en_US,
            // along with the token, the terminal type and the client's time zone offset.
            HashMap payload = MapHelper.mapOf("tarea", "enviar_device_token", "usr_hash", sharedPreferences.getString("TaldeVel_usr_hash", ""));
            payload.put("token", tkn);
            payload.put("tipoTerminal", "Android");
            payload.put("languageCode", Locale.getDefault().getLanguage());
            payload.put("language", Locale.getDefault().toString());
            payload.put("timeZoneOffsetHours", serverClient.timeZoneOffset);
            // The reply arrives later on the handler set above: onDeviceToken on success, or
            // onRequestError with the message.
            serverClient.sendRequest("enviar_device_token", payload);
        }
    }

    /**
     * Base listener for the events relayed above. onServerUpdated does nothing by default, while
     * the other three throw, so a subclass must override every event it can receive.
     */
    public static class RegisterListener {
        public void onServerUpdated(boolean tokenUnchanged) {
        }

        public void onError(String error) {
            throw null;
        }

        public void onMessageReceived(Map<String, String> data) {
            throw null;
        }

        public void onReceiveNotification(RemoteMessage.Notification notification) {
            throw null;
        }
    }
}
