/*
 * Receives the push server's replies, with one method per request kind plus errors.
 */
package push;

/**
 * What PushRequestHandler reports the push server's replies to.
 */
public interface PushServiceCallback {

    /** The result of pushlibRegistrarToken: "REGISTERED" or "UPDATED". */
    void handleRegisterResult(String result);

    /** The result of pushlibCambioToken: "OK" when the new token was taken. */
    void handleTokenUpdated(String result);

    /**
     * A request failed; msg carries its text.
     */
    void handleError(String msg);
}
