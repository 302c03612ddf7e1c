/*
 * Builds a raw HashMap from two key-value pairs; equal keys keep the second value.
 */
package app.callbacks;

import java.util.HashMap;

public final class MapHelper {
    public static HashMap mapOf(String key1, String value1, String key2, String value2) {
        HashMap map = new HashMap();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }
}
