/*
 * Keeps a process-wide key-value store of player settings, reached through getInstance(), whose
 * shared instance the nested holder class builds on first access. Callers store values with
 * putConfig and read them back with typed getters. Each getter returns the caller's default when
 * the key is empty, missing, or holds a value of another type. The object also carries a
 * preload-pages set and a volatile flag for async release.
 */
package com.jalnelix.android.lib.vdplayer.utils;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudConfig {

    public static final String KEY_MAX_BUFFER_US = "player_max_buffer_ms";
    public static final String KEY_MAX_BUFFER_MS_RE_BUFFER = "player_after_re_buffer_ms";
    public static final String KEY_USE_DEFAULT_CONTROLLER = "player_use_default_control";
    public static final String KEY_START_PLAYBACK_BUFFERED_MS = " player_play_buffed_ms";
    public static final int DEFAULT_BUFFERED_PLAY_MS = 1500;

    /**
     * ConcurrentHashMap rejects null keys and values, which putConfig filters out before storing.
     */
    private Map<String, Object> configMap = new ConcurrentHashMap<>();
    /**
     * Returned by reference from getPreloadPlayerPages, so callers add to and remove from this
     * very set.
     */
    private HashSet<String> mPreloadPlayerPages = new HashSet<>();
    /**
     * Volatile so that a value written by setReleaseAsync on one thread is seen by releaseAsync on
     * another.
     */
    private volatile boolean mReleaseAsync = false;


    public static CloudConfig getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        static CloudConfig instance = new CloudConfig();
    }

    public void putConfig(String key, Object value) {
        // Empty keys and null values are dropped silently, and any value already stored under the
        // key stays.
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        configMap.put(key, value);
    }

    public void setReleaseAsync(boolean async){
        mReleaseAsync = async;
    }

    public HashSet<String> getPreloadPlayerPages() {
        return mPreloadPlayerPages;
    }

    public boolean releaseAsync() {
        return mReleaseAsync;
    }


    public boolean getBooleanConfig(String key, boolean defValue) {
        Boolean value = new Boolean(defValue);
        if (!TextUtils.isEmpty(key)) {
            Object obj = configMap.get(key);
            // Only a stored Boolean counts: after putConfig(k, 1), getBooleanConfig(k, true) still
            // returns true.
            if (obj instanceof Boolean) {
                value = (Boolean) obj;
            }
        }
        return value;
    }

    public int getIntConfig(String key, int defValue) {
        int value = defValue;
        if (!TextUtils.isEmpty(key)) {
            Object obj = configMap.get(key);
            // Only an Integer matches, so a stored Long such as 1500L falls back to defValue.
            if (obj instanceof Integer) {
                value = (Integer) obj;
            }
        }
        return value;
    }

    public String getStringConfig(String key, String defValue) {
        String value = defValue;
        if (!TextUtils.isEmpty(key)) {
            Object obj = configMap.get(key);
            if (obj instanceof String) {
                value = (String) obj;
            }
        }
        return value;
    }
}
