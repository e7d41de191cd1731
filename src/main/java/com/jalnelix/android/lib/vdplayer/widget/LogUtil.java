package com.jalnelix.android.lib.vdplayer.widget;

import android.util.Log;

/**
 * Player log lines, under the tag "VDPlayer" unless a tag is given.
 */
public class LogUtil {

    private static final String TAG = "VDPlayer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
