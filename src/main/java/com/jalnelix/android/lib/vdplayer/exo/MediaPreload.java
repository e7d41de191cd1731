/*
 * Keeps one preloaded ExoMediaPlayer per URL string in a process-wide map, so a video page can
 * take a player that is already preparing. preload builds and starts the player,
 * getPreloadMediaPlayer returns it, and clearMediaPlayer forgets it.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.Mp4LayerCollector;
import com.google.android.exoplayer2.util.Log;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.PreloadMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.VDMediaDataSource;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.io.IOException;
import java.util.HashMap;

class MediaPreload {

  private static final String TAG = "MediaPreload";
  private HashMap<String, PreloadMediaPlayer> map = new HashMap<>();
  private boolean mLayerReverse = false;

  /**
   * Holder delays creating the single instance until getInstance first runs; class initialization
   * makes that creation happen once.
   */
  static class Holder {
    static MediaPreload mediaPreload = new MediaPreload();
  }

  public static MediaPreload getInstance() {
    return Holder.mediaPreload;
  }

  public void preload(final String url, Context mContext) {

    // A URL already in the map is not preloaded again until clearMediaPlayer removes it.
    if (map.containsKey(url)) {
      Log.i(TAG, " preload media already created");
      return;
    }
    long createPlayerTime = SystemClock.elapsedRealtime();
    IMediaPlayer iMediaPlayer =
        new ExoPlayerProvider().createMediaPlayer(mContext, VDVideoView.Config.createDefault());
    try {
      final VDMediaDataSource source = new VDMediaDataSource(Uri.parse(url));
      // The flag makes the player skip setting the log URL now, and lets start() pass on the layer
      // value.
      source.setFromPreload(true);
      iMediaPlayer.setDataSource(mContext, source);
      PreloadMediaPlayer preloadMediaPlayer = new PreloadMediaPlayer(iMediaPlayer);
      // The collector callback writes the layer value into this source, where ExoMediaPlayer.start
      // reads it.
      Mp4LayerCollector.getInstance().setReverseCallback(new Mp4LayerCollector.Mp4LayerReverseCallback() {
        @Override public void layerReverse(boolean layerReverse) {
          source.setMp4LayerReverse(layerReverse);
        }
      });
      // prepareAsync must follow setDataSource, which built the media source it prepares; start
      // then sets play-when-ready.
      iMediaPlayer.prepareAsync();
      iMediaPlayer.start();
      Log.i(TAG," create player consume time: "+(SystemClock.elapsedRealtime()-createPlayerTime));
      // Stored only after every step above succeeded.
      map.put(url, preloadMediaPlayer);
    } catch (IOException e) {
      e.printStackTrace();
      iMediaPlayer.release();
      // A failed setDataSource drops only this URL's entry; other preloaded players are kept.
      map.remove(url);
    }
  }

  public PreloadMediaPlayer getPreloadMediaPlayer(String url) {
    PreloadMediaPlayer preloadMediaPlayer = map.get(url);
    if (preloadMediaPlayer != null) {
      Log.i(TAG, " preload media instance retrieved ");
    }
    return preloadMediaPlayer;
  }

  public void clearMediaPlayer(String url) {
    if (map != null && map.get(url) != null) {
      map.remove(url);
    }
  }
}
