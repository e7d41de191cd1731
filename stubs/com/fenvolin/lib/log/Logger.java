/*
 * Stand-in for the maker's log library (com.fenvolin.lib.log), which no registry serves: a named
 * logger that hands each line on to android.util.Log under its name (tag "Logger" when empty).
 */
package com.fenvolin.lib.log;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {

    private final String tag;

    private Logger(String tag) {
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
}
