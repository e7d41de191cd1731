/*
 * Forwards each call unchanged to the same-level android.util.Log method; there is no verbose
 * level and no Throwable overload.
 */
package com.fenvolin.videolib;

/**
 * The library's log, under its callers' tags.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
