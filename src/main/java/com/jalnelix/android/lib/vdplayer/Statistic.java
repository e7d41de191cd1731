/*
 * Keeps process-wide metrics in a static map keyed by url, written through put and read back by
 * typed getters that return 0 or an empty string when the url, the key or the expected type is
 * missing; a separate static int holds the last buffer count.
 */
package com.jalnelix.android.lib.vdplayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Statistic {
    public final static String DEFAULT_URL = "default_url";

    public final static String KEY_CLICK_TIME = "clickTime";
    public final static String KEY_CACHE_SPEED = "cacheSpeed";//record cache speed
    public final static String KEY_BUFFER_COUNT = "buffer_count";//record buffer count
    /**
     * put creates the inner map on the first key for a url; clear drops all of them but leaves
     * sWaitCount as it is.
     */
    private static HashMap<String, Map<String, Object>> urlMap = new HashMap<>();
    private static int sWaitCount = -1;

    public static void put(String url, String key, Object val) {
        // Null values are never stored, so the getters' instanceof checks fail only on a missing
        // key or a value of another type.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key) || val == null) {
            return;
        }
        if (urlMap.get(url) != null) {
            urlMap.get(url).put(key, val);
        } else {
            Map<String, Object> m = new HashMap<>();
            m.put(key, val);
            urlMap.put(url, m);
        }
    }

    public static long getClickTime(String url) {
        if (urlMap.get(url) != null) {
            Map<String, Object> m = urlMap.get(url);
            // A boxed Integer also fails this check, so a click time stored as an int reads as 0.
            if (m.get(KEY_CLICK_TIME) instanceof Long) {
                return (long) m.get(KEY_CLICK_TIME);
            }
        }
        return 0;
    }

    public static String getCacheSpeed(String url) {
        if (urlMap.get(url) != null) {
            Map<String, Object> m = urlMap.get(url);
            if (m.get(KEY_CACHE_SPEED) instanceof String) {
                return (String) m.get(KEY_CACHE_SPEED);
            }
        }
        return "";
    }

    public static void setLastBufferCount(int count) {
        sWaitCount = count;
    }

    public static int getLastBufferCount() {
        return sWaitCount;
    }

    public static void clear() {
        urlMap.clear();
    }
}
