/*
 * Forwards every overload to Log.d under the given tag.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Log;

import com.jalnelix.android.lib.adaptee.Logger;

/**
 * Writes to logcat at debug level; a format is a String.format pattern.
 */
public final class VDLogcatLogger implements Logger {
    @Override
    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void log(String tag, Throwable throwable) {
        Log.d(tag, Log.getStackTraceString(throwable));
    }

    @Override
    public void log(String tag, String format, Object arg) {
        // String.format runs before Log.d on every call, so a pattern that doesn't match its
        // arguments throws here, at the caller. The one-, two- and three-argument overloads spare
        // those calls the varargs array.
        Log.d(tag, String.format(format, arg));
    }

    @Override
    public void log(String tag, String format, Object arg1, Object arg2) {
        Log.d(tag, String.format(format, arg1, arg2));
    }

    @Override
    public void log(String tag, String format, Object arg1, Object arg2, Object arg3) {
        Log.d(tag, String.format(format, arg1, arg2, arg3));
    }

    @Override
    public void log(String tag, String format, Object... arguments) {
        Log.d(tag, String.format(format, arguments));
    }
}
