/*
 * Uninstantiable marker; the private constructor means only null can be passed.
 */
package util;

/**
 * Marker type that selects the success overload of a constructor. Only ever passed as null.
 */
public final class SuccessTag {
    private SuccessTag() {
    }
}
