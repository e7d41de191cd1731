/*
 * Implements IPreload by handing cache preloads to PreloadManager or, on pages listed in
 * CloudConfig, building a whole player through MediaPreload. setPreloadSize stores a size that
 * preloadWithIntent passes to its cache preloads.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.vdplayer.IPreload;
import com.jalnelix.android.lib.vdplayer.VDPlayerInitializer;
import com.jalnelix.android.lib.vdplayer.utils.CloudConfig;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;

public class ExoPreload implements IPreload {

  private static final String TAG = "ExoPreload";
  /**
   * -1 means no size was set; only values above 0 are passed to PreloadManager.
   */
  private long mConfigCacheSize = -1;

  @Override public void setPreloadSize(long cacheSize) {
    mConfigCacheSize = cacheSize;
  }

  @Override public void setIdlePreloadSize(long preloadSize) {
    PreloadManager.setPreloadSize(preloadSize);
  }

  @Override public void preload(Context context, String url) {
    if (context == null || url == null) {
      return;
    }
    PreloadManager.preload(context, url);
  }

  @Override public void preloadWithIntent(Intent intent, Context mContext) {
    if (intent == null || mContext == null) {
      return;
    }
    // The URL comes from the videoUrl extra, or else from the videoUrl query parameter of the
    // intent's data URI.
    String preloadUrl =  intent.getStringExtra("videoUrl");
    if (TextUtils.isEmpty(preloadUrl) &&
        intent.getData() != null && !intent.getData().isOpaque()) {
      preloadUrl = intent.getData().getQueryParameter("videoUrl");
    }
    if (DebugConfig.isDebug()) {
      Log.i(TAG, "preloadWithIntent preload url: " + preloadUrl);
    }
    if (DebugConfig.isDebug()) {
      Log.i(TAG, "preloadWithIntent cache size: " + mConfigCacheSize);
      if (VDPlayerInitializer.activityWeakReference!=null&&
              VDPlayerInitializer.activityWeakReference.get()!=null){
        Log.i(TAG," cur page: "+WDUT.getPageName(VDPlayerInitializer.activityWeakReference.get()));
      }
    }
    String curPage = WDUT.getCurPage();
    // On configured pages a player is created and prepared for the URL and the method returns, so
    // no cache preload is started for it.
    if (CloudConfig.getInstance().getPreloadPlayerPages().contains(curPage)) {
      Log.i(TAG," preload media player page: "+curPage);
      if (!TextUtils.isEmpty(preloadUrl)) {
        MediaPreload.getInstance().preload(preloadUrl,mContext);
      }
      return ;
    }
    if (!TextUtils.isEmpty(preloadUrl)) {
      // Example: after setPreloadSize(1048576) that size goes to PreloadManager; at the default -1
      // its own size is used.
      if (mConfigCacheSize > 0) {
        PreloadManager.preload(mContext, preloadUrl, mConfigCacheSize);
      } else {
        PreloadManager.preload(mContext,preloadUrl);
      }
    }
  }

  @Override public void clearCache(Context context, String url) {
    if (context == null || url == null) {
      return;
    }
    PreloadManager.clearCache(context, url);
  }

  @Override public void clearAllCache(Context context) {
    if (context == null) {
      return;
    }
    PreloadManager.clearAllCache(context);
  }
}
