/*
 * Preloads the start of a video into the shared ExoPlayer SimpleCache and reports what is cached
 * for a URL. preload works out how many bytes to fetch from the shared size and what is already
 * cached. It then hands a CacheWriter run to the io executor, which pulls the missing bytes
 * through a CacheDataSource over a fresh upstream DataSource and records the download speed in
 * Statistic. getCached turns a DataSpec into a requested length and the bytes of it already held;
 * preload, getCacheInformation and isCached all build on it, while clearCache and clearAllCache
 * drop entries from the same cache.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.lib.vdplayer.Statistic;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提供视频预加载和预缓存的工具
 */
public class PreloadManager {

    private static final String TAG = "PreloadManager";

    //load data to buffer,128K default
    private static volatile long size = 128 * 1024;

    /**
     * Affects later calls only; a preload already queued keeps the finalSize it computed.
     */
    public static void setPreloadSize(long preloadSize) {
        size = preloadSize;
    }

    /**
     * preload video，to buffer
     *
     * @param context
     * @param url
     */
    public static void preload(Context context, String url) {
        // Reads size once here, so a later setPreloadSize does not change this request.
        preload(context, url, size);
    }

    /**
     * 通过 MediaPreload 预加载
     *
     * @param context
     * @param url
     */
    public static void preloadMediaPlayer(Context context, String url) {
        // Goes through MediaPreload rather than the SimpleCache used by the other methods here.
        MediaPreload.getInstance().preload(url, context);
    }

    /**
     * preload video，to buffer
     *
     * @param context
     * @param url
     */
    public static void preload(final Context context, final String url, final long size) {
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " preload url: " + url);
        }

        SimpleCache simpleCache = CacheInstance.getInstance(context);

        // A DataSpec with no length asks from byte 0 to the end, so second is the bytes of the
        // content already cached from the start.
        Pair<Long, Long> cacheInfo = getCached(new DataSpec(Uri.parse(url)), simpleCache);
        if (cacheInfo != null) {
            Log.i(TAG, " already cached: " + cacheInfo.second);
        }

        final long finalSize;
        // When the cache holds no more than size bytes, the fetch reaches size bytes past that
        // amount so new data is loaded; e.g. size 131072 with 65536 cached gives finalSize 196608.
        // Otherwise the request stays at size bytes.
        if (cacheInfo != null && cacheInfo.second <= size) {
            finalSize = cacheInfo.second + size;
        } else {
            finalSize = size;
        }

        if (DebugConfig.isDebug()) {
            Log.i(TAG, " origin length: " + size + " final length: " + finalSize + " cache free size: " + CacheInstance.getRootCacheFileLeftSize());
        }

        // Caching blocks on reads, so it runs on the io executor; this method returns before any
        // byte is fetched.
        VExecutorManager.INSTANCE.io().execute(new Runnable() {
            @Override
            public void run() {
                // Range 0 to finalSize; the writer downloads only the parts of it not yet in the
                // cache.
                DataSpec dataSpec = new DataSpec(Uri.parse(url), 0, finalSize, null);
                SimpleCache simpleCache = CacheInstance.getInstance(context.getApplicationContext());
                try {

                    final long startCache = SystemClock.elapsedRealtime();

                    // A null buffer lets CacheWriter allocate its own; cache() blocks this worker
                    // until the range is written or fails.
                    new CacheWriter(new CacheDataSource(simpleCache, getDataSource(context.getApplicationContext())), dataSpec, null,
                            new CacheWriter.ProgressListener() {
                                // bytes downloaded by this run; those already cached are not counted
                                private long downloaded = 0;

                                @Override
                                public void onProgress(long requestLength, long bytesCached, long newBytesCached) {
                                    // newBytesCached is only what this call added, so the sum
                                    // leaves out bytes cached before the run.
                                    downloaded += newBytesCached;
                                    final long consumeTime = SystemClock.elapsedRealtime() - startCache;
                                    // Speed is recorded once the whole range is cached, and only
                                    // after more than 50 ms, which keeps the division away from
                                    // zero or near-zero times.
                                    if (bytesCached == finalSize && consumeTime > 50) {
                                        // speed computed in K downloaded by this run per elapsed second
                                        final float nowSpeed = (downloaded / 1024.0f) / (consumeTime * 1.0f / 1000);
                                        // With 131072 bytes downloaded in 500 ms, nowSpeed is 128
                                        // / 0.5 = 256 K per second, and that text is stored under
                                        // cacheSpeed for the URL.
                                        if (DebugConfig.isDebug()) {
                                            Log.i(TAG, " cache consume time: " + consumeTime + " down load speed: " + nowSpeed);
                                        }

                                        //statistic
                                        Statistic.put(url, "cacheSpeed", String.valueOf(nowSpeed));
                                    }
                                }
                            }).cache();
                } catch (Exception e) {
                    // Any failure, such as an IO error mid-download, is only printed: the caller
                    // is not told and no speed is recorded.
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * clear video cache
     *
     * @param context
     * @param url
     */
    public static void clearCache(final Context context, final String url) {
        SimpleCache simpleCache = CacheInstance.getInstance(context.getApplicationContext());
        // CacheKeyFactory.DEFAULT builds the key from the URI, or from an explicit DataSpec key
        // (none here), and not from the range. So every cached span of this URL is removed, not
        // only the first size bytes.
        simpleCache.removeResource(CacheKeyFactory.DEFAULT.buildCacheKey(new DataSpec(Uri.parse(url), 0, size, null)));
    }

    /**
     * clear all video cache
     *
     * @param context
     */
    public static void clearAllCache(final Context context) {
        // Empties the whole cache through CacheInstance, for every URL.
        CacheInstance.clearCache(context);
    }


    /**
     * Get cache info
     *
     * @param context
     * @param videoUrl
     * @return
     */
    public static Map<String, String> getCacheInformation(final Context context, String videoUrl) {
        // Any exception, JSON errors included, ends in a null return instead of a map.
        try {
            // Content length, -1 if unknown
            Long contentLength;
            // Cache size
            Long alreadyCachedBytes;
            double downloadPercentage;

            Uri videoUri = Uri.parse(videoUrl);
            DataSpec dataSpec = new DataSpec(videoUri);
            SimpleCache simpleCache = CacheInstance.getInstance(context.getApplicationContext());
            // With no length in the DataSpec, first is the full content length (-1 if unknown) and
            // second is the bytes of it cached from the start.
            Pair<Long, Long> cachedStatus = getCached(dataSpec, simpleCache);
            contentLength = cachedStatus.first;
            alreadyCachedBytes = cachedStatus.second;
            // E.g. 250000 of 1000000 bytes cached gives 0.25, while an unknown length of -1 gives
            // 0 instead of a negative ratio. The ratio is computed in float, so float rounding can
            // show once it is widened to double.
            downloadPercentage = contentLength != C.LENGTH_UNSET ? (alreadyCachedBytes * 1.0f / contentLength) : 0;

            // Spans are the cached byte ranges under this URL's key, with possible gaps between
            // them.
            NavigableSet<CacheSpan> cachedSpans = simpleCache.getCachedSpans(CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec));

            Map<String, String> map = new HashMap<>();
            map.put("contentLength", String.valueOf(contentLength));
            map.put("alreadyCachedBytes", String.valueOf(alreadyCachedBytes));
            map.put("cachePercentage", String.valueOf(downloadPercentage));
            // cachePart is added only when some span exists. Each entry has a start and an
            // exclusive end; e.g. a span at 0 of length 65536 gives start 0 and end 65536.
            if (null != cachedSpans && cachedSpans.size() > 0) {
                JSONArray cachePart = new JSONArray();
                if (null != cachedSpans) {
                    for (CacheSpan cacheSpan : cachedSpans) {
                        JSONObject part = new JSONObject();
                        part.put("start", cacheSpan.position);
                        part.put("end", cacheSpan.position + cacheSpan.length);
                        cachePart.put(part);
                    }
                }
                map.put("cachePart", cachePart.toString());
            }
            // Keys are contentLength, alreadyCachedBytes and cachePercentage, plus cachePart when
            // any span is cached; every value is a string.
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Is cached.
     *
     * @param context
     * @param videoUrl
     * @return
     */
    public static boolean isCached(final Context context, String videoUrl) {
        // Errors return false, so a failure looks the same as an uncached URL.
        try {
            // Content length, -1 if unknown
            Long contentLength;
            // Cache size
            Long alreadyCachedBytes;

            double downloadPercentage;

            Uri videoUri = Uri.parse(videoUrl);
            // Same range as new DataSpec(uri), position 0 with no length, so the check covers the
            // whole content.
            DataSpec dataSpec = new DataSpec(videoUri, 0, C.LENGTH_UNSET, null);
            SimpleCache simpleCache = CacheInstance.getInstance(context.getApplicationContext());
            Pair<Long, Long> cachedStatus = getCached(dataSpec, simpleCache);

            contentLength = cachedStatus.first;
            alreadyCachedBytes = cachedStatus.second;

            downloadPercentage = contentLength != C.LENGTH_UNSET ? (alreadyCachedBytes * 1.0f / contentLength) : 0;

            // The spans and the ratio feed only the verbose log below; the result depends on
            // alreadyCachedBytes alone.
            NavigableSet<CacheSpan> cachedSpans = simpleCache.getCachedSpans(CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec));

            Log.v(TAG, "contentLength:" + contentLength);
            Log.v(TAG, "alreadyCachedBytes:" + alreadyCachedBytes);
            Log.v(TAG, "downloadPercentage:" + downloadPercentage);
            if (null != cachedSpans && cachedSpans.size() > 0) {
                JSONArray cachePart = new JSONArray();
                if (null != cachedSpans) {
                    for (CacheSpan cacheSpan : cachedSpans) {
                        JSONObject part = new JSONObject();
                        part.put("start", cacheSpan.position);
                        part.put("end", cacheSpan.position + cacheSpan.length);
                        cachePart.put(part);
                    }
                }
                Log.v(TAG, "cachePart:" + cachePart.toString());
            }
            // True once any byte is cached, not only when the whole video is; e.g. 65536 of
            // 1000000 bytes still returns true.
            return alreadyCachedBytes > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Length of the range dataSpec asks for (to the end of the content when it names none; -1 when
     * that is unknown) and the bytes of it already cached.
     */
    static Pair<Long, Long> getCached(DataSpec dataSpec, Cache cache) {
        // Every range of one URL shares this key, since the range plays no part in it.
        String key = CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec);
        // -1 (C.LENGTH_UNSET) when the cache has no length stored for this key yet.
        long contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(key));
        // E.g. for content of 1000000 bytes with no length and position 200000, the result is
        // 800000. An explicit length such as 131072 is used as is, whatever the content length.
        long requestLength = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength == C.LENGTH_UNSET ? C.LENGTH_UNSET : contentLength - dataSpec.position;
        return Pair.create(requestLength, cache.getCachedBytes(key, dataSpec.position, requestLength));
    }

    /**
     * Each call builds a new DataSource with its own bandwidth meter, so preloads share no
     * bandwidth estimate; the user agent comes from the app's package name.
     */
    private static DataSource getDataSource(Context context) {
        DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
        return new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName()), BANDWIDTH_METER).createDataSource();
    }
}
