/*
 * Bundles everything DownloadPushImageTask needs to post one notification and forward its message:
 * the builder and style, title and text, icon ids, colour, manager, id and raw message map.
 * Instances reach the task through its PushData field, and the task casts them back to this type.
 */
package push;

import android.app.NotificationManager;

import com.taldevel.lightofworkandroid.prlib.PushLibFirebaseMessagingService;

import java.util.Map;

import androidx.core.app.NotificationCompat;

/**
 * Carries what DownloadPushImageTask needs to post the notification once the image arrives. The
 * fields are final, but the builder and style they reference are changed there.
 */
public class PushNotificationData implements PushData {

    public final NotificationCompat.Builder builder;
    public final NotificationCompat.BigPictureStyle style;
    public final PushLibFirebaseMessagingService service;
    public final String title;
    public final String text;
    public final int smallIcon;
    public final int largeIconRes;
    /**
     * A value of 0 means no colour. In that case setColor is not called.
     */
    public final int color;
    /**
     * May be null. In that case the notification is not posted, but messageData is still
     * forwarded.
     */
    public final NotificationManager manager;
    /**
     * Posting again with the same id replaces the earlier notification.
     */
    public final int notificationId;
    /**
     * A raw Map. It is passed unchecked to PushManager.onMessageReceived, which expects
     * Map<String, String>.
     */
    public final Map messageData;

    public PushNotificationData(PushLibFirebaseMessagingService service, NotificationCompat.BigPictureStyle style,
                                NotificationCompat.Builder builder, String title, String text, int smallIcon,
                                int largeIconRes, int color, NotificationManager manager,
                                int notificationId, Map messageData) {
        this.service = service;
        this.style = style;
        this.builder = builder;
        this.title = title;
        this.text = text;
        this.smallIcon = smallIcon;
        this.largeIconRes = largeIconRes;
        this.color = color;
        this.manager = manager;
        this.notificationId = notificationId;
        this.messageData = messageData;
    }
}
