package com.qualator.configcenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's configuration, handed to the plug-in's SDKs by key. The host puts each value it
 * receives; readers load a value or listen for a key. Loaded values and changes are delivered on
 * the main thread.
 */
public class ConfigCenter {

    /**
     * Told about every new value of the key it was added for.
     */
    public interface OnConfigChangedListener {
        void configChanged(String key, Object value);
    }

    private static final ConfigCenter INSTANCE = new ConfigCenter();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<OnConfigChangedListener, String> listeners = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the value of key as clazz and hands it to the listener later on the main thread. Nothing
     * is delivered when the key has no value or a value of another type.
     */
    public <T> void getConfig(Context context, final String key, final Class<T> clazz,
                              final OnValueLoadedListener<T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Object value = values.get(key);
                if (listener != null && clazz.isInstance(value)) {
                    listener.onValueLoaded(clazz.cast(value));
                }
            }
        });
    }

    public void addConfigChangedListener(Context context, String key, OnConfigChangedListener listener) {
        listeners.put(listener, key);
    }

    public void removeConfigChangedListener(Context context, OnConfigChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * The host puts a value it received; the listeners of the key hear it on the main thread.
     */
    public void putConfig(Context context, final String key, final Object value) {
        values.put(key, value);
        final List<OnConfigChangedListener> targets = new CopyOnWriteArrayList<>();
        for (Map.Entry<OnConfigChangedListener, String> entry : listeners.entrySet()) {
            if (entry.getValue().equals(key)) {
                targets.add(entry.getKey());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnConfigChangedListener listener : targets) {
                    listener.configChanged(key, value);
                }
            }
        });
    }
}
