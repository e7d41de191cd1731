package com.jalnelix.android.lib.adaptee;

import java.util.Map;

public interface Monitor {
    /**
     * @param origin what the data comes from, e.g. "thor", "httpdns", "upload"
     */
    void track(String origin, Map<String, String> params);
}
