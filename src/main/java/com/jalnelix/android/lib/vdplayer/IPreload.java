package com.jalnelix.android.lib.vdplayer;

import android.content.Context;
import android.content.Intent;

/**
 * Preloading of video data ahead of playback. The exo module supplies the implementation, which
 * VDPlayerInitializer loads by class name.
 */
public interface IPreload {

    void preload(Context context, String url);

    /**
     * Preloads the video named by the intent that is about to open a page.
     */
    void preloadWithIntent(Intent intent, Context context);

    /**
     * Bytes fetched for a preload started from navigation.
     */
    void setPreloadSize(long cacheSize);

    /**
     * Bytes fetched for any other preload.
     */
    void setIdlePreloadSize(long preloadSize);

    void clearCache(Context context, String url);

    void clearAllCache(Context context);
}
