/*
 * Stand-in for the maker's app monitor (com.fenvolin.lib.monitor, not served): logs each event
 * under the tag "AppMonitor".
 */
package com.fenvolin.lib.monitor;

import android.util.Log;

import java.util.Map;

public final class AppMonitorAgaent {

    private AppMonitorAgaent() {
    }

    public static void trackEvent(String event, Map<String, String> params) {
        Log.i("AppMonitor", event + " " + params);
    }
}
