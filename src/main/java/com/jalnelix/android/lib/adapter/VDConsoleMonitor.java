/*
 * Writes each monitor event to logcat at info level, between start and end marker lines.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Log;

import com.jalnelix.android.lib.adaptee.Monitor;

import java.util.Map;

public final class VDConsoleMonitor implements Monitor {
    @Override
    public void track(String origin, Map<String, String> params) {
        // A null map logs nothing, not even the origin; an empty map logs only the markers and the
        // origin.
        if (params == null) {
            return;
        }
        Log.i("thor-monitor-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
        Log.i("thor-monitor-log", String.format("origin %s", origin));
        for (String key : params.keySet()) {
            String value = params.get(key);
            Log.i("thor-monitor-log", String.format("%s=%s", key, value));
        }
        Log.i("thor-monitor-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
    }
}
