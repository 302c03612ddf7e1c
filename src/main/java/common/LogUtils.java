/*
 * Both methods do the same thing: each returns a new StringBuilder that holds the given text.
 */
package common;

/**
 * Starts the StringBuilder that tags and toString texts are built with.
 */
public final class LogUtils {

    public static StringBuilder start(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder builder(String s) {
        return new StringBuilder(s);
    }
}
