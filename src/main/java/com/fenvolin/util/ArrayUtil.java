/*
 * Null-safe emptiness checks that treat a null reference the same as a zero-length array or
 * zero-size map.
 */
package com.fenvolin.util;

import androidx.collection.SimpleArrayMap;

public class ArrayUtil {

    public static boolean isEmpty(String[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(SimpleArrayMap simpleArrayMap) {
        return simpleArrayMap == null || simpleArrayMap.size() == 0;
    }
}
