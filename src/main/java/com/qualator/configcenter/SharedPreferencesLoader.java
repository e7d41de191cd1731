/*
 * Reads, writes and clears string key-value stores kept in MMKV, with one instance per store name
 * cached in a static table. Each store is opened with SEED as its crypt key. Values are stored as
 * strings and converted to the requested class through ConverHelper. The synchronous
 * loadPreferencesValue reads on the calling thread. The asynchronous one wraps a
 * LoadSharedPreferencesValue in a FutureTask on a single executor, and that callable posts results
 * to the listener on the main thread through UICallable's Handler. The Context argument never
 * selects a store; some methods only check it for null.
 */
package com.qualator.configcenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mmkv.MMKV;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.qualator.configcenter.util.ConverHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

class SharedPreferencesLoader {

    /**
     * Every store opened here uses this same crypt key.
     */
    private static final String SEED = "CRYPT_KEY_HERE" ;
    private Executor mExecutor;

    /**
     * Uses VExecutorManager's single executor and falls back to a new single-thread executor if
     * obtaining it throws.
     */
    public SharedPreferencesLoader() {
        try {
            mExecutor = VExecutorManager.INSTANCE.single();
        } catch (Throwable e) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }


    /**
     * Instances stay cached per store name for the life of the process; the capacity of 1 only
     * sizes the initial table.
     */
    private final static Hashtable<String, MMKV> mmkvs = new Hashtable<String, MMKV>(1);

    private static MMKV getMMKVInstance(String preName) {
        if (mmkvs.containsKey(preName)) {
            return mmkvs.get(preName);
        } else {
            MMKV mmkv = MMKV.mmkvWithID(preName, MMKV.SINGLE_PROCESS_MODE, SEED);
            mmkvs.put(preName, mmkv);
            return mmkv;
        }
    }

    /**
     * Load all pairs from SharedPreferences
     * @param context context
     * @param prefsName assign a sharedpreference name
     * @return all pairs in sharedpreferences
     */
    public Map<String, ?> loadAllPreferences(Context context, String prefsName) {
        MMKV mmkv = getMMKVInstance(prefsName);
        String[] keys = mmkv.allKeys();
        // An empty store yields null rather than an empty map, so callers must check for null.
        if (null == keys ||keys.length < 1) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>(keys.length);
        for (String key : keys) {
            // Each value is read with decodeString, matching syncWriteSPValue, which stores only
            // strings.
            map.put(key, mmkv.decodeString(key));
        }
        return map;
    }


    /**
     * The returned Future gives the value from LoadSharedPreferencesValue.call once the executor
     * has run it; the listener, if any, is notified separately on the main thread.
     */
    public <T> Future<T> loadPreferencesValue(Context context, String prefsName, String key, Class<T> clazz, OnValueLoadedListener listener) {
        LoadSharedPreferencesValue loadSharedPrefsValue = new LoadSharedPreferencesValue(context, prefsName, key, clazz, listener);
        final FutureTask<T> task = new FutureTask<T>(loadSharedPrefsValue);

        mExecutor.execute(task);
        return task;
    }

    private static class LoadSharedPreferencesValue extends UICallable<Object> {
        private final Context mContext;
        private final String mPrefsName;
        private final String mKey;
        private final OnValueLoadedListener mListener;
        private final Class<?> mClazz;

        public LoadSharedPreferencesValue(Context context, String prefsName, String key, Class<?> clazz, OnValueLoadedListener listener) {
            this.mContext = context;
            this.mPrefsName = prefsName;
            this.mListener = listener;
            this.mKey = key;
            this.mClazz = clazz;
        }

        /**
         * With a listener and a class, the value is converted once, then posted and returned. With
         * a listener but no class, the raw string is posted and returned. Without a listener, the
         * string is returned, or the converted value for a non-String class. A null context
         * throws, and get rethrows that wrapped in an ExecutionException.
         */
        @Override
        public Object call() {
            if (mContext != null) {
                String value = syncReadSPValue(mPrefsName, mKey);
                if (mListener != null) {
                    if (mClazz != null) {
                        final Object object = ConverHelper.convertToObject(value, mClazz);
                        notifyMessage(object);
                        return object;
                    }
                    notifyMessage(value);
                }
                if (mClazz != null && mClazz != String.class) {
                    return ConverHelper.convertToObject(value, mClazz);
                }
                return value;
            } else {
                throw new NullPointerException("should init first");
            }
        }

        private void notifyMessage(final Object object) {
            notifySuccess(new Runnable() {
                @Override
                public void run() {
                    // A null result is dropped, so the listener gets no call for it.
                    if (null != object) {
                        mListener.onValueLoaded(object);
                    }

                }
            });
        }
    }

    /**
     * get sharedpreferences pares
     * @param context
     * @param prefsName name of sharedpreferences
     * @param key key key
     * @param clazz class
     * @param <T> <T>
     * @return value set before
     */
    public <T> T loadPreferencesValue(Context context, String prefsName, String key, Class<T> clazz) {
        // Unlike the asynchronous path, a conversion exception is caught here and turned into
        // null.
        if (context != null) {
            MMKV mmkv = getMMKVInstance(prefsName);
            String stringValue = mmkv.decodeString(key);
            if (clazz != null) {
                try {
                    if (clazz == String.class) {
                        return (T) stringValue;
                    } else {
                        return ConverHelper.convertToObject(stringValue, clazz);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                // With no class given, the raw string is returned through an unchecked cast, so a
                // caller expecting another type fails at its own assignment.
                return (T) stringValue;
            }
        } else {
            throw new NullPointerException("should init first");
        }
    }

    /**
     * clean all
     * @param context context
     * @param configSPName name of sharedpreferences
     * @return is clean success
     */
    public boolean cleanAll(Context context, String configSPName) {
        // Returns false without touching storage when either argument is null; otherwise every key
        // in that store is cleared.
        if (null == context || null == configSPName) {
            return false;
        }

        MMKV mmkv = getMMKVInstance(configSPName);
        mmkv.clearAll();
        return true;
    }

    /**
     * Writes straight to the cached instance and returns MMKV's encode result, which
     * LoadSharedPreferencesValue later reads back through syncReadSPValue.
     */
    static boolean syncWriteSPValue(String mPrefsName, String mKey, String mValue) {
        MMKV mmkv = getMMKVInstance(mPrefsName);
        return mmkv.encode(mKey, mValue);
    }

    static String syncReadSPValue(String mPrefsName, String mKey) {
        MMKV mmkv = getMMKVInstance(mPrefsName);
        return mmkv.decodeString(mKey);
    }

    /**
     * A raw Callable, so subclasses return Object. The Handler is bound to the main Looper, so
     * posted runnables run on the UI thread in the order they were posted.
     */
    public static abstract class UICallable<T> implements Callable {

        private final Handler mHandler = new Handler(Looper.getMainLooper());

        protected void notifySuccess(Runnable task) {
            mHandler.post(task);
        }
    }
}
