/*
 * Downloads an image from imageUrl on a background thread, then on the main thread posts a
 * big-picture notification built from the attached data and forwards that message's data map to
 * the push service's static listener. The caller passes the URL to the constructor and must assign
 * data before the task runs. onPostExecute casts data to PushNotificationData. A failed download
 * is logged and reported through PushManager.onError, and it returns a null bitmap, so no
 * notification is posted. Cancellation stops both error reporting and posting.
 */
package push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.taldevel.lightofworkandroid.prlib.PushLibFirebaseMessagingService;
import com.dorrovio.utils.Logger;

import java.io.InputStream;
import java.net.URL;

public class DownloadPushImageTask extends AsyncTask<String, Void, Bitmap> {

    public PushData data;
    public String imageUrl;

    public DownloadPushImageTask(String url) {
        this.imageUrl = url;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // Stays null when the URL is malformed or the connection fails. It is also null when
        // BitmapFactory cannot decode the stream, because decodeStream returns null instead of
        // throwing.
        Bitmap bitmap = null;
        try {
            // The varargs passed to execute are ignored; the address always comes from imageUrl.
            URL url = new URL(imageUrl);
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream in = (InputStream) url.getContent()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Only a task that is still running reports its failure. A cancelled task fails
            // silently.
            if (!isCancelled()) {
                Logger.e("PushLib - DownloadPushTask", e.getMessage(), e);
                if (data != null) {
                    if (PushLibFirebaseMessagingService.listener != null) {
                        // The static listener is used as a PushManager, whose onError passes the
                        // message on only when its own listener is set.
                        PushManager pushManager = (PushManager) PushLibFirebaseMessagingService.listener;
                        pushManager.onError("Error dowloading content");
                    }

                }
            }
        }
        return bitmap;
    }

    /** Shows the notification with the downloaded picture and forwards the message data. */
    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the main thread. A cancelled task or a task without data neither posts a
        // notification nor forwards the data.
        if (data != null && !isCancelled()) {
            PushNotificationData notificationData = (PushNotificationData) data;
            // A null bitmap skips the notification, but the message data is still forwarded below.
            if (result != null) {
                notificationData.style.bigPicture(result);
                notificationData.builder.setContentTitle(notificationData.title);
                notificationData.builder.setContentText(notificationData.text);
                notificationData.builder.setSmallIcon(notificationData.smallIcon);
                // The large icon is decoded from a resource through the service's context each
                // time a notification is posted.
                notificationData.builder.setLargeIcon(BitmapFactory.decodeResource(
                        notificationData.service.context.getResources(), notificationData.largeIconRes));
                notificationData.builder.setWhen(System.currentTimeMillis());
                notificationData.builder.setTicker(notificationData.text);
                notificationData.builder.setAutoCancel(true);
                // A colour of 0 leaves the builder's colour untouched.
                if (notificationData.color != 0) {
                    notificationData.builder.setColor(notificationData.color);
                }
                notificationData.builder.setDefaults(23);
                notificationData.builder.setStyle(notificationData.style);
                notificationData.builder.setContentIntent(notificationData.service.contentIntent);
                if (notificationData.manager != null) {
                    // NotificationManager.notify replaces any showing notification with the same
                    // id. When manager is null nothing is posted, but the data is still forwarded
                    // below.
                    notificationData.manager.notify(notificationData.notificationId,
                            notificationData.builder.build());
                }
            }
            if (PushLibFirebaseMessagingService.listener != null) {
                PushManager pushManager = (PushManager) PushLibFirebaseMessagingService.listener;
                pushManager.onMessageReceived(notificationData.messageData);
            }
        }
    }
}
