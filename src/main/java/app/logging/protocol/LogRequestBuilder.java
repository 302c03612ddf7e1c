package app.logging.protocol;

/**
 * Only marks the constructor LogRequest is built through; it carries nothing.
 */
public final class LogRequestBuilder {
}
