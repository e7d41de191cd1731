/*
 * Supplies ExoMediaPlayer instances to VDVideoView, and hands out a preloaded player from
 * MediaPreload when one exists for a URL.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;

import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.PreloadMediaPlayer;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

public class ExoPlayerProvider
    implements VDVideoView.MediaPlayerProvider, VDVideoView.PreloadMediaPlayerProvider {
  @Override public IMediaPlayer createMediaPlayer(Context context, VDVideoView.Config config) {
    // The config argument is not read; every player gets the same constructor setup.
    return new ExoMediaPlayer(context);
  }

  @Override
  public PreloadMediaPlayer getPreloadMediaPlayer(Context context, String url) {
    PreloadMediaPlayer preloadMediaPlayer =
        MediaPreload.getInstance().getPreloadMediaPlayer(url);
    // With no preloaded player a new one is wrapped; if context is also null, null is returned.
    if (preloadMediaPlayer == null) {
      if (context != null) {
        preloadMediaPlayer = new PreloadMediaPlayer(new ExoMediaPlayer(context));
      }
    }
    return preloadMediaPlayer;
  }

  @Override public void releasePreloadPlayer(String videoUrl) {
    // Only the map entry is removed; no release call is made here.
    MediaPreload.getInstance().clearMediaPlayer(videoUrl);
  }
}
