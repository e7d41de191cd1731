/*
 * Holds settings in a concurrent name-keyed map and answers typed lookups from it; getInstance
 * lazily shares one instance, though the public constructor still allows separate ones.
 */
package com.jalnelix.android.lib.configmap;

import android.text.TextUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManager {

    private final Map<String, Object> configs;
    private static volatile ConfigManager instance = null;

    /**
     * Double-checked locking: volatile lets the lock-free fast path see a finished instance, and
     * the second check stops racing threads from each creating one.
     */
    public static final ConfigManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ConfigManager.class) {
            if (instance == null) {
                instance = new ConfigManager();
            }
        }

        return instance;
    }

    public boolean isEnabled(String feature) {
        return getBoolean(feature, false);
    }

    public boolean isFastAppEnabled() {
        return isEnabled("config_enable_fast_app");
    }

    /**
     * Only a stored Boolean counts; a missing key or another type, such as the String "true",
     * yields defaultValue.
     */
    public boolean getBoolean(String feature, boolean defaultValue) {
        if (!containsKey(feature)) {
            return defaultValue;
        }
        Object o = getValue(feature);
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Boolean) {
            return (boolean) o;
        }
        return defaultValue;
    }

    /**
     * Null or empty names return null without touching the map; the cast is unchecked, so a wrong
     * T fails at the caller's assignment.
     */
    public <T> T getValue(String feature) {
        if (TextUtils.isEmpty(feature)) {
            return null;
        }
        return (T) configs.get(feature);
    }

    public boolean containsKey(String feature) {
        return configs.containsKey(feature);
    }

    public ConfigManager() {
        configs = new ConcurrentHashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigManager)) {
            return false;
        }
        ConfigManager that = (ConfigManager) o;
        return Objects.equals(configs, that.configs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configs);
    }
}
