/*
 * Stand-in for the maker's log library (com.fenvolin.lib.log), which no registry serves: a named
 * logger that hands each line on to android.util.Log under its name (tag "Logger" when empty).
 * The formatted members (df, iff, wf, ef, eu) log "[tag] event" followed by the key/value params;
 * eu is an error line meant for the maker's log upload, which here is only logged.
 */
package com.fenvolin.lib.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public final class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = TextUtils.isEmpty(tag) ? "Logger" : tag;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void i(String message) {
        Log.i(tag, message);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void df(String tag, String event, Object... params) {
        Log.d(this.tag, line(tag, event, params));
    }

    public void iff(String tag, String event, Object... params) {
        Log.i(this.tag, line(tag, event, params));
    }

    public void wf(String tag, String event, Object... params) {
        Log.w(this.tag, line(tag, event, params));
    }

    public void ef(String tag, String event, Throwable error, Object... params) {
        Log.e(this.tag, line(tag, event, params), error);
    }

    public void ef(String tag, String event, Object... params) {
        Log.e(this.tag, line(tag, event, params));
    }

    public void eu(String tag, String event, Object... params) {
        Log.e(this.tag, line(tag, event, params));
    }

    private static String line(String tag, String event, Object[] params) {
        return "[" + tag + "] " + event + (params == null || params.length == 0 ? "" : " " + Arrays.deepToString(params));
    }
}
