/*
 * Forwards monitor events to AppMonitorAgaent, renaming a few origins first.
 */
package com.jalnelix.android.lib.adapter;

import com.fenvolin.lib.monitor.AppMonitorAgaent;
import com.jalnelix.android.lib.adaptee.Monitor;

import java.util.Map;

@Deprecated
public final class VDBJMonitor implements Monitor {

    private boolean log;

    public VDBJMonitor() {
        this(false);
    }

    public VDBJMonitor(boolean log) {
        this.log = log;
    }

    @Override
    public void track(String origin, Map<String, String> params) {
        // Matching ignores case but forwards fixed names, so "THOR" is sent as "thor" and
        // "wdupload" as "upload"; any other origin passes through unchanged.
        if ("thor".equalsIgnoreCase(origin)) {
            AppMonitorAgaent.trackEvent("thor", params);
        } else if ("httpdns".equalsIgnoreCase(origin)) {
            AppMonitorAgaent.trackEvent("httpdns", params);
        } else if ("WDUpload".equalsIgnoreCase(origin)) {
            AppMonitorAgaent.trackEvent("upload", params);
        } else {
            AppMonitorAgaent.trackEvent(origin, params);
        }
    }
}
