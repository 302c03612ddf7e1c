/*
 * Push events: token registration and replacement, device settings updates, data messages,
 * notification messages and errors. Data and notification payloads arrive through separate
 * methods.
 */
package push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Events of the push service. PushLibFirebaseMessagingService reports to the PushManager stored in
 * its static listener, and the PushManager passes them on to its own listener. Every method does
 * nothing unless overridden, so a listener implements only the events it needs.
 */
public interface PushListener {

    /** The push server registered the token. */
    default void onRegisterToken(String token) {
    }

    /** The push server accepted a new token in place of the old one. */
    default void onUpdateToken(String token) {
    }

    /** The push server updated the stored settings of this device. */
    default void onUpdateSettings() {
    }

    /** A data message arrived; the map holds its type, title, message, id and extras. */
    default void onMessageReceived(Map<String, String> data) {
    }

    /** A message with a notification payload arrived. */
    default void onReceiveNotification(RemoteMessage.Notification notification) {
    }

    /**
     * A push step failed, and the text describes it; the call is ignored unless overridden.
     */
    default void onError(String error) {
    }
}
