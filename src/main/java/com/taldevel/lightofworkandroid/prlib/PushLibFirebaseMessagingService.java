/*
 * Keeps this app's push token in step with a remote push server and turns incoming Firebase Cloud
 * Messaging messages into system notifications. Token changes arrive through onNewToken, or
 * through the token fetch in onCreate, and go to sendTokenToServer. That method picks a register,
 * change or update request, sends it through a PushRequestHandler and saves the token in the
 * settings preferences. onMessageReceived shows a notification-payload message at once. For a
 * data-only message it routes by collapse key and data fields to a display branch, an optional
 * image download, a local broadcast and the static listener. The handle* methods pass request
 * outcomes on to the same static listener.
 */
package com.taldevel.lightofworkandroid.prlib;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import com.google.firebase.messaging.RemoteMessage;

import push.DownloadPushImageTask;
import push.PushNotificationData;
import push.PushListener;
import push.PushRequestHandler;
import push.PushServiceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Implements PushServiceCallback so the PushRequestHandler built in sendTokenToServer can report
 * back to this instance through its listener field.
 */
public class PushLibFirebaseMessagingService extends FirebaseMessagingService implements PushServiceCallback {

    /**
     * The service is its own Context; every preferences, system-service and PendingIntent call
     * below goes through this reference.
     */
    public final Context context = this;
    public SharedPreferences preferences;
    public String refreshedToken;
    /**
     * Static, so one listener is shared by every instance of the service. Each use below checks it
     * for null first, so callbacks are silently dropped when nothing is registered.
     */
    public static PushListener listener = null;
    /**
     * Holds the token last stored in preferences, as read at the start of sendTokenToServer; an
     * empty string means none has been stored.
     */
    public String deviceToken;
    /** The token request's handler, referenced until the reply (its Connexion is held only weakly). */
    public PushRequestHandler requestHandler;
    /**
     * Written by each data-message branch in onMessageReceived and read back before notify. The
     * launcher branches reset it to null first, so no branch picks up a value left by an earlier
     * branch or message.
     */
    public PendingIntent contentIntent = null;

    /**
     * Forwards the new token only once an appHash has been stored. Without one, nothing is sent or
     * saved, so deviceToken stays empty and onCreate fetches a token again later.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Logger.d("PushLib - PushLibFirebaseMessagingService","onNewToken");
        SharedPreferences preferences = context.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);
        String appHash = preferences.getString("appHash", "");
        if(!appHash.equalsIgnoreCase("")){
            Logger.d("PushLib - PushLibFirebaseMessagingService",  "Refreshed token");
            sendTokenToServer(refreshedToken);
        }
    }

    /**
     * Chooses one of three requests by comparing the stored token with the new one. An empty
     * stored token sends a registration. A different stored token sends a change carrying both the
     * old and new values. An equal token sends a data update only when a device or app snapshot
     * has changed. For example, stored "A" and new "B" sends pushlibCambioToken with
     * tokenAntiguo=A and tokenNuevo=B. The new token is saved in every case, before any reply
     * arrives.
     */
    public void sendTokenToServer(String refreshedToken) {
        this.refreshedToken = refreshedToken;
        SharedPreferences.Editor editor;
        SharedPreferences preferences = context.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);
        editor = preferences.edit();
        deviceToken = preferences.getString("deviceToken", "");

        Logger.v("PushLib - PushLibFirebaseMessagingService","Comparando Token Movil con refreshToken");

        // A new handler is made on every call and also kept in the field, so it stays reachable
        // until its reply comes back to this object.
        PushRequestHandler requestHandler = new PushRequestHandler();
        this.requestHandler = requestHandler;
        requestHandler.context = context;

        requestHandler.listener = this;
        requestHandler.prefsPrefix = "dorrovio_";
        // getString returns the "" default when no token has been stored yet, so a first run
        // always takes the registration branch.
        if (deviceToken.equals("")) {
            Logger.v("PushLib - PushLibFirebaseMessagingService","Registramos el token");
            HashMap<String, String> params = new HashMap<>();
            params.put("tarea", "pushlibRegistrarToken");
            params.put("token", refreshedToken);
            // The stored data is merged in after the explicit keys, so any entry with the same key
            // as "tarea" or "token" replaces the value set above.
            params.putAll(requestHandler.loadStoredData());
            // The push.url system property, when set, overrides the built-in endpoint; the same
            // lookup is repeated for each request type.
            requestHandler.sendRequest("pushlibRegistrarToken", params ,System.getProperty("push.url", "https://push.example/apis/api_push_v3.php"));
        } else {
            if (!deviceToken.equals(refreshedToken)) {
                Logger.v("PushLib - PushLibFirebaseMessagingService","Cambio de Token");


                HashMap<String, String> params = new HashMap<>();
                params.put("tarea", "pushlibCambioToken");
                params.put("tokenAntiguo", deviceToken);
                params.put("tokenNuevo", refreshedToken);
                params.putAll(requestHandler.loadStoredData());
                requestHandler.sendRequest("pushlibCambioToken", params, System.getProperty("push.url", "https://push.example/apis/api_push_v3.php"));

            } else {
                // Each snapshot is stored encrypted. When a key is missing, the fallback is the
                // encryption of "[]", so a pair that was never stored decrypts both sides from the
                // same default.
                String jsonApp = UtilsFunctions.decrypt(preferences.getString("jsonAppPush",UtilsFunctions.encrypt("[]","ENCRYPTION_KEY_PLACEHOLDER")),"ENCRYPTION_KEY_PLACEHOLDER");
                String jsonDevice = UtilsFunctions.decrypt(preferences.getString("jsonDevice",UtilsFunctions.encrypt("[]","ENCRYPTION_KEY_PLACEHOLDER")),"ENCRYPTION_KEY_PLACEHOLDER");
                String jsonLibreria = UtilsFunctions.decrypt(preferences.getString("jsonLibreriaPush",UtilsFunctions.encrypt("[]","ENCRYPTION_KEY_PLACEHOLDER")),"ENCRYPTION_KEY_PLACEHOLDER");

                String jsonAppAnt = UtilsFunctions.decrypt(preferences.getString("jsonAppAnt",UtilsFunctions.encrypt("[]","ENCRYPTION_KEY_PLACEHOLDER")),"ENCRYPTION_KEY_PLACEHOLDER");
                String jsonDeviceAnt = UtilsFunctions.decrypt(preferences.getString("jsonDeviceAnt",UtilsFunctions.encrypt("[]","ENCRYPTION_KEY_PLACEHOLDER")),"ENCRYPTION_KEY_PLACEHOLDER");
                String jsonLibreriaAnt = UtilsFunctions.decrypt(preferences.getString("jsonLibreriaAntPush",UtilsFunctions.encrypt("[]","ENCRYPTION_KEY_PLACEHOLDER")),"ENCRYPTION_KEY_PLACEHOLDER");

                // Any one of the three current-versus-previous pairs differing triggers an update.
                // If all three match, no request is sent, but the token is still saved below.
                if(!jsonApp.equals(String.valueOf(jsonAppAnt)) || !jsonDevice.equals(String.valueOf(jsonDeviceAnt)) || !jsonLibreria.equals(String.valueOf(jsonLibreriaAnt))){
                    Logger.v("PushLib - PushLibFirebaseMessagingService","Actualizamos Token");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("tarea", "pushlibActualizarDatosTerminal");
                    params.put("token", refreshedToken);
                    params.put("tokenNuevo", refreshedToken);
                    params.putAll(requestHandler.loadStoredData());
                    requestHandler.sendRequest("pushlibActualizarDatosTerminal", params, System.getProperty("push.url", "https://push.example/apis/api_push_v3.php"));
                }

            }
        }
        // Runs in all three branches and does not wait for the server. handleError removes this
        // value after a failed registration, so the next call registers again.
        editor.putString("deviceToken", refreshedToken);
        editor.apply();

    }

    /**
     * Handles two kinds of message. A notification payload with a body is shown at once and
     * returns. Anything else is treated as a data message and driven by its collapse key and data
     * fields.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Check if message contains a notification payload.

        Logger.v("PushLib - PushLibFirebaseMessagingService","onMessageReceived");

        if (message.getNotification() != null && message.getNotification().getBody() != null) {
            RemoteMessage.Notification messageNotification = message.getNotification();
            Logger.v("PushLib - PushLibFirebaseMessagingService","sendNotification");

            // Targets this package's launcher activity. CLEAR_TOP brings an existing instance
            // forward and closes the activities above it.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with notification id 0 below means each new notification-payload
            // message replaces the previous one instead of stacking.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, immutableFlags(PendingIntent.FLAG_ONE_SHOT));
            preferences = context.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);
            // Channel ids here are prefixed with the package name. The data-message path uses a
            // different id scheme.
            String strChannelId = context.getPackageName() + ".channel";

            // Channels exist only from Android O. Creating a channel whose id already exists does
            // not duplicate it, so repeating this on every message is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(
                        strChannelId,
                        "Background Channel",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, strChannelId);
            // The small icon resource id comes from preferences and defaults to 0 when none was
            // stored.
            notificationBuilder.setSmallIcon(preferences.getInt("idLogoSmall", 0));
            // The title is fixed text; only the body is taken from the payload.
            notificationBuilder.setContentTitle("Firebase Push Notification");
            notificationBuilder.setContentText(messageNotification.getBody());
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(sound);
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }

            // The listener receives the raw notification object. The return below skips all of the
            // data-message handling.
            if (listener != null) {
                listener.onReceiveNotification(messageNotification);
            }

            return;
        }
        else{
            // Data-only message: every display choice comes from message.getData() and the
            // collapse key.
            Logger.v("PushLib - PushLibFirebaseMessagingService","createNotification");

            HashMap<String, String> data = new HashMap<>();
            preferences = context.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);
            int idLogoSmall = preferences.getInt("idLogoSmall",0);
            int idLogoLarge = preferences.getInt("idLogoLarge",0);
            // Casting the millisecond clock to int keeps only its low 32 bits, so the value can be
            // negative. It serves as both the notification id and the PendingIntent request code,
            // so messages received in different milliseconds normally get separate notifications.
            int id = (int) System.currentTimeMillis();

            // A colour of 0 means none. Later steps only call setColor when this stays non-zero.
            int idColor = 0;
            if(preferences.getInt("idColorResource", 0) != 0){
                idColor = preferences.getInt("idColorResource", 0);
            }

            // Without a "channel" field the plain id "channel" is used. A data value "news" would
            // give "<package>.news" instead.
            String strChannelId = "channel";

            if(message.getData().get("channel")!=null){
                strChannelId = this.getPackageName() + "." + message.getData().get("channel");
            }
            String strLinkDestino = "";
            String title = "";
            String text = "";

            // These four collapse-key values select the display branches below. Any other collapse
            // key falls through to the generic branch after them.
            String abrirApp = "pushlib-abrirapp";
            String abrirUrl = "pushlib-abrirurl";
            String normal = "pushlib-normal";
            String extras = "pushlib-extras";

            String collapseKey = message.getCollapseKey();

            // The listener's "type" is the explicit data field when present, otherwise the
            // collapse key.
            if(message.getData().get("type")!=null){
                data.put("type",message.getData().get("type"));
            }
            else{
                data.put("type",collapseKey);
            }

            // Text and title come from the "message" and "titulo" fields and may be null if the
            // sender left them out.
            text = message.getData().get("message");
            data.put("message", text);
            title = message.getData().get("titulo");
            data.put("title", title);
            data.put("id",id + "");

            // The channel is created with whatever id was chosen above, so a per-message channel
            // name creates a new channel the first time it is seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(
                        strChannelId,
                        "Background Channel",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), strChannelId);

            // These flags tie the paths together. Once an image download starts, the branches skip
            // their own notify, and the final listener call is skipped unless that download is
            // later cancelled.
            boolean bigPictureStyleLaunched = false;
            boolean asyncTaskCancelled = false;
            AsyncTask asyncTask = null;

            // The big-picture path is taken only when androidNotyStyle is exactly
            // "bigPictureStyle"; otherwise a plain notification is built.
            if(message.getData().get("androidNotyStyle")!= null && message.getData().get("androidNotyStyle").equals("bigPictureStyle")) {


                data.put("androidNotyStyle", message.getData().get("androidNotyStyle"));

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                // The expanded title and summary are each optional. Whichever are present are
                // applied to the style and copied into the listener's data.
                if(message.getData().get("bigPictureStyleExpandedTitle")!= null) {

                    bigPictureStyle.setBigContentTitle(message.getData().get("bigPictureStyleExpandedTitle"));
                    data.put("bigPictureStyleExpandedTitle", message.getData().get("bigPictureStyleExpandedTitle"));
                }

                if(message.getData().get("bigPictureStyleExpandedSumaryText")!= null) {

                    bigPictureStyle.setSummaryText(message.getData().get("bigPictureStyleExpandedSumaryText"));
                    data.put("bigPictureStyleExpandedSumaryText", message.getData().get("bigPictureStyleExpandedSumaryText"));
                }

                if (message.getData().get("bigPictureStyleUrlImage") != null) {

                    data.put("bigPictureStyleUrlImage", message.getData().get("bigPictureStyleUrlImage"));

                    // The download task receives everything needed to build and post the
                    // notification: the style, the shared builder, the texts, icons, colour,
                    // manager, id and data map.
                    DownloadPushImageTask downloadTask = new DownloadPushImageTask(message.getData().get("bigPictureStyleUrlImage"));

                    downloadTask.data = new PushNotificationData(this, bigPictureStyle, builder, title, text, idLogoSmall, idLogoLarge, idColor, mNotificationManager, id, data);
                    // Runs on the thread pool, so it does not queue behind other AsyncTasks on the
                    // default serial executor.
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Set only when an image URL was present. A big-picture style without a URL
                    // still leaves this false, so the branches below post a plain notification.
                    bigPictureStyleLaunched = true;

                    asyncTask = downloadTask;
                }
            }

            // Opens the "urlnoti" link with ACTION_VIEW. Unlike the launcher branches, this one
            // uses request code 0.
            if (collapseKey.equals(abrirUrl)) {
                strLinkDestino = message.getData().get("urlnoti");
                data.put("url", strLinkDestino);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(strLinkDestino));
                contentIntent = PendingIntent.getActivity(context, 0, intent, immutableFlags(0));

                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setSmallIcon(idLogoSmall);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idLogoLarge);
                builder.setLargeIcon(bitmap);
                builder.setWhen(System.currentTimeMillis());
                builder.setTicker(text);
                builder.setAutoCancel(true);
                if (idColor != 0) {
                    builder.setColor(idColor);
                }

                builder.setDefaults(23);

                // When the image task has started, this branch only prepares the builder and does
                // not post.
                if (!bigPictureStyleLaunched) {
                    // Tratamos el PendingIntent
                    if (contentIntent != null) {
                        if(contentIntent.toString() != null) {
                            Logger.d("PushLib - PushLibFirebaseMessagingService", "Content Intent: " + contentIntent.toString());
                        }
                    }
                    builder.setContentIntent(contentIntent);
                    if (mNotificationManager != null) {
                        mNotificationManager.notify(id, builder.build());
                    }
                }
            }
            // The normal and open-app keys share one path: tapping opens this app's launcher
            // activity with no extras.
            if (collapseKey.equals(normal) || collapseKey.equals(abrirApp)) {
                strLinkDestino = "";

                // Obtenemos la acción por defecto
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null && launchIntent.getComponent() != null) {
                    strLinkDestino = launchIntent.getComponent().getClassName();
                }

                // Cleared so a PendingIntent built for an earlier message or branch is never
                // attached here.
                contentIntent = null;

                if (!strLinkDestino.equals("")) {
                    Class<?> cls = null;
                    try {
                        // The class is resolved by name. A failed lookup is only logged and the
                        // intent is still built below.
                        cls = Class.forName(strLinkDestino);
                    } catch (ClassNotFoundException e) {
                        Logger.e("PushLib - PushLibFirebaseMessagingService",e.getMessage(), e);
                    }
                    Intent notificationIntent = new Intent(context, cls);

                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // The per-message id as the request code, with FLAG_CANCEL_CURRENT, gives each
                    // notification its own PendingIntent instead of updating a shared one.
                    contentIntent = PendingIntent.getActivity(context, id, notificationIntent, immutableFlags(PendingIntent.FLAG_CANCEL_CURRENT));
                }

                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setSmallIcon(idLogoSmall);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idLogoLarge);
                builder.setLargeIcon(bitmap);
                builder.setWhen(System.currentTimeMillis());
                builder.setTicker(text);
                builder.setAutoCancel(true);
                if (idColor != 0) {
                    builder.setColor(idColor);
                }

                builder.setDefaults(23);

                if (!bigPictureStyleLaunched) {
                    // Tratamos el PendingIntent
                    if (contentIntent != null) {
                        if(contentIntent.toString() != null) {
                            Logger.d("PushLib - PushLibFirebaseMessagingService", "Content Intent: " + contentIntent.toString());
                        }
                    }
                    builder.setContentIntent(contentIntent);
                    if (mNotificationManager != null) {
                        mNotificationManager.notify(id, builder.build());
                    }
                }
            }
            // Same as the open-app path, but the five extraN data fields travel with the launch
            // intent so the activity can read them.
            if (collapseKey.equals(extras)) {
                String extra1 = message.getData().get("extra1");
                String extra2 = message.getData().get("extra2");
                String extra3 = message.getData().get("extra3");
                String extra4 = message.getData().get("extra4");
                String extra5 = message.getData().get("extra5");

                // Obtenemos la acción por defecto
                String classNameTmp = "";
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null && launchIntent.getComponent() != null) {
                    classNameTmp = launchIntent.getComponent().getClassName();
                }
                strLinkDestino = classNameTmp;

                contentIntent = null;

                if (!strLinkDestino.equals("")) {
                    Class<?> cls = null;
                    try {
                        cls = Class.forName(strLinkDestino);
                    } catch (ClassNotFoundException e) {
                        Logger.e("PushLib - PushLibFirebaseMessagingService",e.getMessage(), e);
                    }
                    Intent notificationIntent = new Intent(context, cls);

                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // An extra missing from the data is put as null, so the receiving activity
                    // sees the key with no value.
                    notificationIntent.putExtra("extra1", extra1);
                    notificationIntent.putExtra("extra2", extra2);
                    notificationIntent.putExtra("extra3", extra3);
                    notificationIntent.putExtra("extra4", extra4);
                    notificationIntent.putExtra("extra5", extra5);

                    contentIntent = PendingIntent.getActivity(context, id, notificationIntent, immutableFlags(PendingIntent.FLAG_CANCEL_CURRENT));
                }

                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setSmallIcon(idLogoSmall);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idLogoLarge);
                builder.setLargeIcon(bitmap);
                builder.setWhen(System.currentTimeMillis());
                builder.setTicker(text);
                builder.setAutoCancel(true);
                if (idColor != 0) {
                    builder.setColor(idColor);
                }

                builder.setDefaults(23);

                if (!bigPictureStyleLaunched) {
                    // Tratamos el PendingIntent
                    if (contentIntent != null) {
                        if(contentIntent.toString() != null) {
                            Logger.d("PushLib - PushLibFirebaseMessagingService", "Content Intent: " + contentIntent.toString());
                        }
                    }
                    builder.setContentIntent(contentIntent);
                    if (mNotificationManager != null) {
                        mNotificationManager.notify(id, builder.build());
                    }
                }
            }
            // The four recognised collapse keys were fully handled above. Only other keys reach
            // the generic branch in else.
            if(
                    collapseKey.equals(extras) ||
                            collapseKey.equals(abrirApp) ||
                            collapseKey.equals(abrirUrl) ||
                            collapseKey.equals(normal)
            ) {

            }
            else{
                // Shown unless "silenciosa" is present with a value other than "no". Absent or
                // "no" shows the notification; any other value, such as "si", skips straight to
                // the broadcast.
                if(message.getData().get("silenciosa")==null
                        || (message.getData().get("silenciosa")!=null
                        && message.getData().get("silenciosa").equals("no"))) {
                    String extra1 = message.getData().get("extra1");
                    String extra2 = message.getData().get("extra2");
                    String extra3 = message.getData().get("extra3");
                    String extra4 = message.getData().get("extra4");
                    String extra5 = message.getData().get("extra5");

                    // Obtenemos la acción por defecto
                    String classNameTmp = "";
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent != null && launchIntent.getComponent() != null) {
                        classNameTmp = launchIntent.getComponent().getClassName();
                    }
                    strLinkDestino = classNameTmp;

                    if (!strLinkDestino.equals("")) {
                        Class<?> cls = null;
                        try {
                            cls = Class.forName(strLinkDestino);
                        } catch (ClassNotFoundException e) {
                            Logger.e("PushLib - PushLibFirebaseMessagingService",e.getMessage(), e);
                        }
                        Intent notificationIntent = new Intent(context, cls);

                        notificationIntent.setAction(Intent.ACTION_MAIN);
                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                        notificationIntent.putExtra("extra1", extra1);
                        notificationIntent.putExtra("extra2", extra2);
                        notificationIntent.putExtra("extra3", extra3);
                        notificationIntent.putExtra("extra4", extra4);
                        notificationIntent.putExtra("extra5", extra5);

                        // This branch uses FLAG_ONE_SHOT, so the PendingIntent can be used only
                        // once, unlike the CANCEL_CURRENT used by the other launcher branches.
                        contentIntent = PendingIntent.getActivity(context, id, notificationIntent, immutableFlags(PendingIntent.FLAG_ONE_SHOT));

                        // Title, icons and defaults are applied only when a launcher class was
                        // found. With no launcher, the builder keeps just what the big-picture
                        // path may have set.
                        builder.setContentTitle(title);
                        builder.setContentText(text);
                        builder.setSmallIcon(idLogoSmall);
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idLogoLarge);
                        builder.setLargeIcon(bitmap);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setTicker(text);
                        builder.setAutoCancel(true);
                        builder.setDefaults(23);
                        if (idColor != 0) {
                            builder.setColor(idColor);
                        }
                    }

                    // The app counts as foreground if any running process at foreground importance
                    // lists this package; otherwise it stays background.
                    boolean appInBackground = true;

                    ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
                        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
                        while(i.hasNext()) {
                            ActivityManager.RunningAppProcessInfo info = i.next();

                            if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                for(String pkg : info.pkgList) {
                                    if(pkg.equals(context.getPackageName())) {
                                        appInBackground = false;
                                    }
                                }
                            }
                        }
                    }

                    // In the background the notification is posted unless the image task owns it.
                    // In the foreground nothing is shown.
                    if (appInBackground) {
                        // Tratamos el PendingIntent
                        if (!bigPictureStyleLaunched) {
                            // Tratamos el PendingIntent
                            if (contentIntent != null) {
                                if(contentIntent.toString() != null) {
                                    Logger.d("PushLib - PushLibFirebaseMessagingService", "Content Intent: " + contentIntent.toString());
                                }
                            }
                            builder.setContentIntent(contentIntent);
                            if (mNotificationManager != null) {
                                mNotificationManager.notify(id, builder.build());
                            }
                        }
                    } else {

                        // App en primer plano: se cancela la notificación

                        if (mNotificationManager != null) {
                            // Clears any notification already posted under this message's id and
                            // cancels the image download. Marking it cancelled lets the listener
                            // still receive the data below.
                            mNotificationManager.cancel(id);
                        }

                        if(asyncTask!= null){
                            try {
                                asyncTask.cancel(true);
                            } catch (Exception e){
                                Logger.e("PushLib - PushLibFirebaseMessagingService",e.getMessage(), e);
                            }
                            asyncTaskCancelled = true;
                        }
                    }

                }

                // The "broadcast" field names the action of a local broadcast sent within this
                // process, carrying whichever extras are present. It is sent whether or not the
                // message was silent and whether the app is foreground or background.
                if (message.getData().get("broadcast") != null) {
                    Intent intent = new Intent(message.getData().get("broadcast"));
                    if (message.getData().get("extra1") != null) {
                        intent.putExtra("extra1", message.getData().get("extra1"));
                    }
                    if (message.getData().get("extra2") != null) {
                        intent.putExtra("extra2", message.getData().get("extra2"));
                    }
                    if (message.getData().get("extra3") != null) {
                        intent.putExtra("extra3", message.getData().get("extra3"));
                    }
                    if (message.getData().get("extra4") != null) {
                        intent.putExtra("extra4", message.getData().get("extra4"));
                    }
                    if (message.getData().get("extra5") != null) {
                        intent.putExtra("extra5", message.getData().get("extra5"));
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
            // Extras and the silent flag are copied into the listener's data for every data
            // message, whichever branch handled it.
            if (message.getData().get("extra1") != null) {
                data.put("extra1", message.getData().get("extra1"));
            }
            if (message.getData().get("extra2") != null) {
                data.put("extra2", message.getData().get("extra2"));
            }
            if (message.getData().get("extra3") != null) {
                data.put("extra3", message.getData().get("extra3"));
            }
            if (message.getData().get("extra4") != null) {
                data.put("extra4", message.getData().get("extra4"));
            }
            if (message.getData().get("extra5") != null) {
                data.put("extra5", message.getData().get("extra5"));
            }
            if (message.getData().get("silenciosa") != null) {
                data.put("silenciosa", message.getData().get("silenciosa"));
            }

            // The listener is skipped while an image download is running. For example, a
            // foreground generic message with an image cancels the download, so the listener still
            // fires; a background one with an image does not fire here.
            if(!bigPictureStyleLaunched || asyncTaskCancelled) {
                if (listener != null) {
                    listener.onMessageReceived(data);
                }
            }
        }
    }

    /**
     * From Android M, FLAG_IMMUTABLE is OR'd into the given flags, so FLAG_ONE_SHOT becomes
     * FLAG_ONE_SHOT | FLAG_IMMUTABLE. Below M the flags come back unchanged.
     */
    private static int immutableFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageSent(String msgId) {

    }

    @Override
    public void onSendError(String msgId, Exception exception) {

    }

    /**
     * A message containing "register" or "registrar" in any letter case clears the stored token,
     * so the next sendTokenToServer takes the registration branch again. Every error is then
     * passed to the listener.
     */
    public void handleError(String msg) {
        if(msg.toLowerCase().contains("register") || msg.toLowerCase().contains("registrar")) {
            SharedPreferences.Editor editor;
            SharedPreferences preferences = context.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.remove("deviceToken");
            editor.apply();
        }
        if(listener!=null) {
            listener.onError(msg);
        }
    }

    /**
     * Only an exact "OK" reports the token saved by the last sendTokenToServer call; any other
     * result is ignored.
     */
    public void handleTokenUpdated(String result) {

        if(result.equals("OK")) {
            if(listener!=null) {
                listener.onUpdateToken(refreshedToken);
            }
        }

    }

    /**
     * "REGISTERED" reports the token. "UPDATED" first reports a settings update and then the
     * token. Any other result produces no callback.
     */
    public void handleRegisterResult(String result) {

        if(result.equals("REGISTERED")) {
            if(listener!=null) {
                listener.onRegisterToken(refreshedToken);
            }
        }

        if(result.equals("UPDATED")) {
            if(listener!=null) {
                listener.onUpdateSettings();
            }
            if(listener!=null) {
                listener.onRegisterToken(refreshedToken);
            }
        }

    }

    /**
     * On Android O and later, promotes the service to the foreground with a fixed channel and
     * notification id 1. It then fetches a token when an appHash exists but no token is stored
     * yet.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        Log.i("PushClient", "Entra aqui 1");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            // Falls back to the application icon when no small icon id is stored.
            notificationBuilder.setSmallIcon(context.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE).getInt("idLogoSmall", getApplicationInfo().icon));
            notificationBuilder.setContentTitle("Prueba");
            notificationBuilder.setContentText("Prueba");

            Notification notification = notificationBuilder.build();

            startForeground(1, notification);
        }

        SharedPreferences preferences = context.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);
        String appHash = preferences.getString("appHash", "");

        Logger.d("PushLib - PushLibFirebaseMessagingService","onCreate: " + appHash);

        // Without an appHash no token work is done here, matching the same check in onNewToken.
        if (!appHash.equalsIgnoreCase("")) {

            Log.i("PushClient", "Entra aqui 2");

            // Skipped once a token is stored, so a normal start sends nothing. Token changes still
            // arrive later through onNewToken.
            if (preferences.getString("deviceToken", "").isEmpty()) {
                // Get token
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                Task<String> tokenTask = firebaseMessaging.getToken();
                // The token arrives asynchronously. A failed task is only logged, and a null or
                // empty token is ignored. Any other token goes through sendTokenToServer, which
                // registers it because no token was stored.
                tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.i("PushClient", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();
                                if (token != null) {
                                    if (!token.equalsIgnoreCase("")) {
                                        sendTokenToServer(token);
                                    }
                                }
                                Log.i("PushClient", "Entra aqui 3");

                            }
                        });
            }
        }
    }

}
