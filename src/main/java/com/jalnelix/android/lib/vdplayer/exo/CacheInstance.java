/*
 * Keeps one process-wide ExoPlayer SimpleCache, bounded by a least-recently-used evictor (512 MB
 * by default), in a fixed subfolder of the app's external cache folder, or of the internal one
 * when external storage is removable and not mounted. getInstance builds it lazily under
 * double-checked locking. getCacheDir also records rootCacheDir and cacheDir in static fields. The
 * no-argument clearCache and getRootCacheFileLeftSize depend on those fields, so they return false
 * or -1 until a getInstance or clearCache(Context) call has resolved the folder.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class CacheInstance {

    // 缓存目录名
    private static String dir = "wdbuyer_video_cache";
    // 缓存父目录
    private static String rootCacheDir = null;
    // 全包缓存目录
    private static String cacheDir = null;
    // 缓存大小
    private static final long DEFAULT_CACHE_SIZE = 512L * 1024 * 1024;
    private static volatile SimpleCache instance = null;

    /**
     * Exists only to fill the static instance; getInstance discards the object. If no folder
     * resolves, nothing is built and getInstance returns null.
     */
    private CacheInstance(Context context, long cacheSize) {
        String cacheDir = getCacheDir(context);
        if (TextUtils.isEmpty(cacheDir)) return;

        File dirFile = new File(cacheDir);
        if (instance == null) {
            instance = new SimpleCache(dirFile, new LeastRecentlyUsedCacheEvictor(cacheSize));
        }
    }

    /**
     * cacheSize matters only on the call that creates the cache; later calls get the existing one
     * whatever size they pass.
     */
    public static final SimpleCache getInstance(Context context, long cacheSize) {
        if (instance == null) {
            synchronized (CacheInstance.class) {
                if (instance == null) {
                    new CacheInstance(context, cacheSize);
                }
            }
        }
        return instance;
    }

    public static final SimpleCache getInstance(Context context) {
        return getInstance(context, DEFAULT_CACHE_SIZE);
    }

    private static String getCacheDir(Context context) {
        // An empty string marks an unavailable folder; both callers treat it as failure.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File cacheDirFile = context.getExternalCacheDir();
            if (cacheDirFile == null) return "";
            rootCacheDir = cacheDirFile.getAbsolutePath();
        } else {
            File cacheDirFile = context.getCacheDir();
            if (cacheDirFile == null) return "";
            rootCacheDir = cacheDirFile.getAbsolutePath();
        }

        cacheDir = rootCacheDir + File.separator + dir;
        return cacheDir;
    }

    public static boolean clearCache(Context context) {
        String cacheDirStr = getCacheDir(context);
        if (TextUtils.isEmpty(cacheDirStr)) {
            return false;
        }
        File cacheDirFile = new File(cacheDirStr);
        if (!cacheDirFile.exists()) {
            return false;
        }
        return deleteFiles(cacheDirFile);
    }

    /**
     * Releases the cache before deleting its files and drops the instance, so the next getInstance
     * builds a fresh one; clearCache(Context) deletes files without releasing.
     */
    public static boolean clearCache() {
        if (TextUtils.isEmpty(cacheDir)) return false;

        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) return false;

        if (instance != null) {
            instance.release();
        }
        instance = null;
        return deleteFiles(cacheDirFile);
    }

    /**
     * 返回视频缓存目录剩余空间容量
     *
     * @return MB
     */
    public static long getRootCacheFileLeftSize() {
        if (TextUtils.isEmpty(rootCacheDir)) {
            return -1;
        }
        File rootFile = new File(rootCacheDir);
        // Bytes are divided by 1024 twice for whole megabytes, e.g. 3,221,225,472 free bytes gives
        // 3072.
        if (rootFile.isDirectory() && rootFile.getFreeSpace() > 0) {
            return rootFile.getFreeSpace() / 1024 / 1024;
        }
        return -1;
    }

    /**
     * Deletes plain files under dir and its subdirectories, keeping the folders themselves. Stops at the
     * first failed delete and returns false. A null listing counts as success.
     */
    private static boolean deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!deleteFiles(file)) {
                        return false;
                    }
                } else if (file.exists()) {
                    if (!file.delete()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
