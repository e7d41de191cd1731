/*
 * Stand-in for the host's router (com.fenvolin.lib.router, not in the repo): one route call, the
 * page or service name with the extras and request code it was called with.
 */
package com.fenvolin.lib.router;

import android.os.Bundle;

public class RouteIntent {

    private final String name;
    private final Bundle extras;
    private final int requestCode;

    RouteIntent(String name, Bundle extras, int requestCode) {
        this.name = name;
        this.extras = extras;
        this.requestCode = requestCode;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getStringExtra(String key) {
        return extras.getString(key);
    }

    public int getIntExtra(String key, int defaultValue) {
        return extras.getInt(key, defaultValue);
    }

    public int getRequestCode() {
        return requestCode;
    }

    @Override
    public String toString() {
        return name + " " + extras;
    }
}
