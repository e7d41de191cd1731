/*
 * Keeps up to 15 key-to-file-path pairs in memory with least-recently-used eviction and stores
 * them as one JSON string in the wdb_video_path SharedPreferences. The singleton loads that JSON
 * once, on construction. If more than five hours have passed since last_path_time, it instead
 * wipes the stored data and starts empty. Lookups, adds and removals touch only memory. Nothing
 * reaches disk until saveFileCache is called, which also restamps last_path_time.
 */
package com.fenvolin.videolib.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.LruCache;

import com.fenvolin.videolib.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 文件路径缓存工具
 */
public class LocalFileCacheUtil {


    /**
     * LruCache counts entries here (the default sizeOf is 1), so a 16th distinct key evicts the
     * least recently used one.
     */
    public final static int MAX_SIZE = 15;
    public final static String TAG = LocalFileCacheUtil.class.getSimpleName();
    private volatile LruCache<String, String> localFileCache;

    /**
     * The Context passed to the first getInstance call is kept for the instance's lifetime; later
     * contexts are ignored.
     */
    private static LocalFileCacheUtil instance;

    private Context mContext;

    private LocalFileCacheUtil(Context context) {
        mContext = context;
        loadDataFromCache();
    }


    public static LocalFileCacheUtil getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (LocalFileCacheUtil.class) {
            if (instance == null) {
                instance = new LocalFileCacheUtil(context);
            }
        }

        return instance;
    }

    /**
     * 获取文件路径
     *
     * @param key 存储的key
     * @return
     */
    public String getFilePath(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // Returns null, not "", when the key has no entry or was evicted.
        return localFileCache.get(key);
    }

    /**
     * 加入到缓存
     *
     * @param key  文件key
     * @param path 对应的文件路径
     */
    public boolean putFilePath(String key, String path) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
            return false;
        }
        // LruCache.put returns the previous value. So this is true only when the key already held
        // a non-empty path; a first insert returns false even though it is stored.
        return !TextUtils.isEmpty(localFileCache.put(key, path));
    }

    /**
     * 从缓存中移除
     *
     * @param key 文件key
     */
    public void removeFilePath(String key) {
        if (!TextUtils.isEmpty(key)) {
            localFileCache.remove(key);
        }
    }


    /**
     * app刚启动，从磁盘中加载
     */
    private void loadDataFromCache() {
        // When checkClearCache has just wiped the preferences, start empty without reading them.
        if (checkClearCache()) {
            //每5小时检查，只从磁盘取的时候清空路径，暂时不用每缓存一条就存到磁盘。
            localFileCache = new LruCache<>(MAX_SIZE);
        } else {
            SharedPreferences preferences = mContext.getSharedPreferences("wdb_video_path", Context.MODE_PRIVATE);

            String path = preferences.getString("path", "");
            if (TextUtils.isEmpty(path) && localFileCache == null) {
                localFileCache = new LruCache<>(MAX_SIZE);
            } else {
                // The stored JSON maps keys to path strings. Entries are put in the order
                // JSONObject iterates them, and past 15 the earlier ones are evicted. A parse
                // error is printed and keeps only the entries put before it.
                localFileCache = new LruCache<>(MAX_SIZE);
                try {
                    // 用JSONObject取出数据
                    JSONObject jsonObject = new JSONObject(path);

                    Iterator<String> keys = jsonObject.keys();
                    if (keys != null) {
                        while (keys.hasNext()) {      //遍历该key，去除对应key的value
                            String itemKey = keys.next();
                            localFileCache.put(itemKey, jsonObject.getString(itemKey));
                        }
                        Log.i(TAG, "loadDataFromCache__" + localFileCache.snapshot().toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * 每5小时清空一次Sp中的视频路径缓存
     */
    private boolean checkClearCache() {
        SharedPreferences preferences = mContext.getSharedPreferences("wdb_video_path", Context.MODE_PRIVATE);

        long lastClearTime = preferences.getLong("last_path_time", 0);
        long diffTime = System.currentTimeMillis() - lastClearTime;
        // Nothing is cleared when no timestamp exists (0) or when at most 5 hours (18,000,000 ms)
        // have passed. For example, a stamp 6 hours old clears everything and restamps now.
        if (lastClearTime == 0 || diffTime <= 1000 * 60 * 60 * 5) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putLong("last_path_time", System.currentTimeMillis());
        // commit writes synchronously, so the cleared state is on disk before the caller builds
        // the empty cache.
        editor.commit();

        return true;

    }

    /**
     * 存储缓存到Sp中
     */
    public void saveFileCache() {
        // An empty cache is not written, so removing every entry through removeFilePath leaves the
        // previously stored JSON in place.
        if (mContext == null || localFileCache.size() == 0) {
            return;
        }

        SharedPreferences.Editor edit = mContext.getSharedPreferences("wdb_video_path", Context.MODE_PRIVATE).edit();

        try {
            Map<String, String> snapshot = localFileCache.snapshot();

            JSONObject jsonObject = new JSONObject(snapshot);
            Log.i(TAG, "saveFileCache__" + jsonObject.toString());
            edit.putString("path", jsonObject.toString());
            edit.putLong("last_path_time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Commits even if building the JSON failed; in that case the editor holds no changes.
        edit.commit();
    }


}
