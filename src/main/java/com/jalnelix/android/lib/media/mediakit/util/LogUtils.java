/*
 * Sends library log output to the Android log under one fixed tag, with each call gated by the
 * LOG_ENABLE flag. The String variants drop null or empty messages before logging, and the
 * exception variants log the full stack-trace text. throwDebugError instead turns a message into a
 * RuntimeException, but only when MediaKit reports a debuggable build.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

public class LogUtils {
    public static final String LOG_TAG = "MediaKitLOG";
    private static boolean LOG_ENABLE = true;
    private static boolean LOG_ERROR_CRASH = true;

    public static final void verbose(String msg) {
        if (LOG_ENABLE) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Log.v(LOG_TAG, msg);
        }
    }

    public static final void debug(String msg) {
        if (LOG_ENABLE) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * The stack trace is written at warning priority, the same as warn(Exception).
     */
    public static final void debug(Exception e) {
        if (LOG_ENABLE) {
            Log.w(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    public static final void info(String msg) {
        if (LOG_ENABLE) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Log.i(LOG_TAG, msg);
        }
    }

    public static final void warn(String msg) {
        if (LOG_ENABLE) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Log.w(LOG_TAG, msg);
        }
    }

    public static final void warn(Exception e) {
        if (LOG_ENABLE) {
            Log.w(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    public static final void error(Exception ex) {
        if (LOG_ENABLE) {
            Log.e(LOG_TAG, Log.getStackTraceString(ex));
        }
    }

    public static final void error(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // Wrapping the message in a new Exception makes the log carry a stack trace that includes
        // this method's callers; the LOG_ENABLE check happens inside error(Exception).
        error(new Exception(msg));
    }

    /**
     * Throws only when MediaKit reports a debuggable build; otherwise it returns without doing
     * anything.
     */
    public static final void throwDebugError(String msg) {
        if (MediaKit.isDebuggable()) {
            throw new RuntimeException(msg);
        }
    }
}
