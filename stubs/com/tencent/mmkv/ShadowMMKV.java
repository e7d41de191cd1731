/*
 * Robolectric shadow of MMKV (the real library, served) for its native part only: libmmkv.so is
 * not loaded, and each store is a map in memory, kept per root directory and store id. The
 * library's Java code runs as it is; the crypt key is accepted and not used.
 */
package com.tencent.mmkv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MMKV.class)
public class ShadowMMKV {

    private static final Map<String, Long> HANDLES = new ConcurrentHashMap<>();
    /**
     * Held statically, so values persist across MMKV instances and across tests in one process, in
     * memory only and never on disk.
     */
    private static final Map<Long, Map<String, String>> STORES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    @RealObject
    private MMKV realMMKV;

    @Implementation
    protected static String doInitialize(String rootDir, String cacheDir, MMKV.LibLoader loader,
                                         MMKVLogLevel logLevel, boolean wantLogReDirecting) {
        try {
            java.lang.reflect.Field field = MMKV.class.getDeclaredField("rootDir");
            field.setAccessible(true);
            field.set(null, rootDir);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rootDir;
    }

    /**
     * Mode, crypt key and capacity are ignored; one root path and id always map to one handle and
     * one map.
     */
    @Implementation
    protected static long getMMKVWithID(String mmapID, int mode, String cryptKey, String rootPath,
                                        long expectedCapacity) {
        String key = (rootPath != null ? rootPath : rootDir()) + "/" + mmapID;
        Long handle = HANDLES.computeIfAbsent(key, k -> NEXT_HANDLE.getAndIncrement());
        STORES.computeIfAbsent(handle, h -> new ConcurrentHashMap<>());
        return handle;
    }

    @Implementation
    protected static boolean checkProcessMode(long handle) {
        return true;
    }

    @Implementation
    protected boolean encodeString(long handle, String key, String value) {
        if (value == null) {
            STORES.get(handle).remove(key);
        } else {
            STORES.get(handle).put(key, value);
        }
        return true;
    }

    @Implementation
    protected String decodeString(long handle, String key, String defaultValue) {
        String value = STORES.get(handle).get(key);
        return value != null ? value : defaultValue;
    }

    @Implementation
    protected String[] allKeys(long handle, boolean filterExpire) {
        return STORES.get(handle).keySet().toArray(new String[0]);
    }

    @Implementation
    protected void clearAll() {
        STORES.get(nativeHandle()).clear();
    }

    private long nativeHandle() {
        try {
            java.lang.reflect.Field field = MMKV.class.getDeclaredField("nativeHandle");
            field.setAccessible(true);
            return field.getLong(realMMKV);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String rootDir() {
        return MMKV.getRootDir();
    }
}
