/*
 * Static string helpers; the class cannot be instantiated.
 */
package format;

/**
 * String building helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** Appends every part to the builder in order and returns the builder's text. */
    public static String appendAll(StringBuilder builder, String... parts) {
        // The builder is changed in place; a null part adds "null", and with no parts the current
        // text is returned.
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
