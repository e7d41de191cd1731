package com.qualator.configcenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qualator.configcenter.util.ConverHelper;
import com.tencent.mmkv.MMKV;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's configuration, handed to the plug-in's SDKs by key. The host puts each value it
 * receives; readers load a value or listen for a key. Values are kept as strings in the
 * SharedPreferencesLoader's store; loaded values and changes are delivered on the main thread.
 */
public class ConfigCenter {

    /**
     * Told about every new value of the key it was added for.
     */
    public interface OnConfigChangedListener {
        void configChanged(String key, Object value);
    }

    private static final ConfigCenter INSTANCE = new ConfigCenter();

    private static final String CONFIG_PREFS = "config_center";

    private final SharedPreferencesLoader loader = new SharedPreferencesLoader();
    private final Map<OnConfigChangedListener, String> listeners = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the value of key as clazz (through the JSON converter, unless clazz is String) and hands
     * it to the listener on the main thread. Nothing is delivered when the key has no value or it
     * can't be read as clazz.
     */
    public <T> void getConfig(Context context, String key, Class<T> clazz, OnValueLoadedListener<T> listener) {
        openStore(context);
        loader.loadPreferencesValue(context, CONFIG_PREFS, key, clazz, listener);
    }

    private static void openStore(Context context) {
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context);
        }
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
        openStore(context);
        SharedPreferencesLoader.syncWriteSPValue(CONFIG_PREFS, key, ConverHelper.objectToJson(value));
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
