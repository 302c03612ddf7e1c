package push;

/**
 * What DownloadPushImageTask posts once its image has arrived.
 */
public interface PushData {
}
