/*
 * Stand-in for the host's app configuration (com.fenvolin.lib.appconfig, not in the repo): a value
 * by module, group and key, pushed by the maker's server. No such server is here, so every read
 * gives the caller's default.
 */
package com.fenvolin.lib.appconfig;

import android.content.Context;

public final class AppConfigAgent {

    private AppConfigAgent() {
    }

    public static String getConfigParamsByDefault(Context context, String defaultValue, String module, String group,
            String key) {
        return defaultValue;
    }
}
