/*
 * Uninstantiable marker class; its private constructor leaves null as the only value.
 */
package util;

/**
 * Marker type that selects the failure overload of a constructor. Only ever passed as null.
 */
public final class FailureTag {
    private FailureTag() {
    }
}
