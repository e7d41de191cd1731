/*
 * A logging interface for the library: a message or throwable under a tag, or a pattern with one,
 * two, three or any number of arguments.
 */
package com.jalnelix.android.lib.adaptee;

/**
 * The format overloads take String.format patterns.
 */
public interface Logger {
    void log(String tag, String message);

    void log(String tag, Throwable throwable);

    void log(String tag, String format, Object arg);

    void log(String tag, String format, Object arg1, Object arg2);

    void log(String tag, String format, Object arg1, Object arg2, Object arg3);

    void log(String tag, String format, Object... arguments);
}
