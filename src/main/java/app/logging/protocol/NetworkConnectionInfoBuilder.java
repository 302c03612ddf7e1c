package app.logging.protocol;

/**
 * Only marks the constructor NetworkConnectionInfo is built through; it carries nothing.
 */
public final class NetworkConnectionInfoBuilder {
}
