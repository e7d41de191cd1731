/*
 * Host app's business utilities (com.fenvolin.jalbelor.base.util, not in the repo), small
 * replacement: an exception the pages caught and handled is logged.
 */
package com.fenvolin.jalbelor.base.util;

import android.util.Log;

public final class WDBusinessUtils {

    private WDBusinessUtils() {
    }

    public static void dealWithException(Throwable e) {
        Log.w("WDBusinessUtils", "handled exception", e);
    }
}
