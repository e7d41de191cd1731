/*
 * Null-safe emptiness check for string arrays, used by the URL query parsing code.
 */
package com.fenvolin.util;

public class ArrayUtils {
    public static boolean isEmpty(String[] arrays){
        return arrays == null || arrays.length == 0;
    }
}
