/*
 * Reports a throwable; each implementation decides where it goes.
 */
package com.jalnelix.android.lib.adaptee;

public interface CrashReporter {
    void report(Throwable throwable);
}
