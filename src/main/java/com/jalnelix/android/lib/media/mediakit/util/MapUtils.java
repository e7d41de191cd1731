/*
 * Puts into a map only when both map and key are non-null; null values still go in.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import java.util.Map;

public class MapUtils {

    public static <K, V> void put(Map<K, V> map, K key, V value) {
        if (map != null && key != null) {
            map.put(key, value);
        }
    }

}
