/*
 * Adapts a SimpleExoPlayer to the library's AbstractMediaPlayer interface. The constructor builds
 * the player with a track selector and a load control whose buffer sizes can come from
 * CloudConfig. It attaches two analytics listeners: the inner one turns player events into the
 * base class's notify callbacks, and ExoLogListener receives the URL, cache and layer values.
 * setDataSource builds or reuses a MediaSource, prepareAsync hands it to the player, and the
 * prepared callback fires once per prepare, when the player first reaches STATE_READY. Video size
 * and the last playback state are cached in fields from listener events.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.jalnelix.android.lib.vdplayer.player.AbstractMediaPlayer;
import com.jalnelix.android.lib.vdplayer.player.VDMediaDataSource;
import com.jalnelix.android.lib.vdplayer.utils.CloudConfig;

import java.io.IOException;

public class ExoMediaPlayer extends AbstractMediaPlayer {
  private static final String TAG = "ExoMediaPlayer";
  private final SimpleExoPlayer exoPlayer;
  private ExoLogListener exoLogListener;
  private boolean keepScreenOn;
  private SurfaceHolder surfaceHolder;
  private int videoWidth = 0;
  private int videoHeight = 0;
  private VDMediaDataSource dataSource;
  /**
   * True from a move into STATE_BUFFERING until the next other state, so BUFFERING_END is only
   * sent after a matching BUFFERING_START.
   */
  private boolean isBuffering = false;
  private MediaSource videoSource;
  /**
   * Last state reported by the player, or -1 before any; setOnPreparedListener reads it to call a
   * late listener right away.
   */
  private int playbackState = -1;
  /**
   * Set once the prepared callback has run for the current prepare call.
   */
  private boolean preparedNotified = false;

  /**
   * Receives the player's analytics events and forwards them to the listeners held by
   * AbstractMediaPlayer.
   */
  private AnalyticsListener analyticsListener = new AnalyticsListener() {
    @Override public void onVideoSizeChanged(EventTime eventTime, int width, int height,
                                             int unappliedRotationDegrees,
                                             float pixelWidthHeightRatio) {
      // Cached so getVideoWidth and getVideoHeight answer without asking the player; release sets
      // both back to 0.
      videoWidth = width;
      videoHeight = height;
      notifyOnVideoSizeChanged(width, height);
      if (unappliedRotationDegrees != 0) {
        // video rotation changed
        notifyOnInfo(MEDIA_INFO_VIDEO_ROTATION_CHANGED, unappliedRotationDegrees);
      }
    }

    @Override public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
      Log.i(TAG, " on render first frame");
    }

    @Override
    public void onSeekProcessed(EventTime eventTime) {
      notifyOnSeekComplete();
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
      // The error type and renderer index become the two arguments of the error callback.
      notifyOnError(error.type, error.rendererIndex);
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady,
      int playbackState) {
      Log.i(TAG, "onPlayerStateChanged status: " + playbackState + " play ready: " + playWhenReady);
      // notifyOnPrepared runs on the first move into STATE_READY after each prepare, not after a
      // rebuffer or seek.
      switch (playbackState) {
        case Player.STATE_BUFFERING:
          break;
        case Player.STATE_ENDED:
          notifyOnCompletion();
          break;
        case Player.STATE_READY:
          if (!preparedNotified) {
            preparedNotified = true;
            notifyOnPrepared();
          }
          break;
      }
      // Saved after the callbacks above have run, so code inside them still sees the previous
      // state.
      ExoMediaPlayer.this.playbackState = playbackState;
      // Example: BUFFERING then READY sends BUFFERING_START, then on READY onPrepared (first time
      // only) followed by BUFFERING_END; READY straight to ENDED sends neither buffering event.
      if (playbackState == Player.STATE_BUFFERING) {
        isBuffering = true;
        // buffering start
        notifyOnInfo(MEDIA_INFO_BUFFERING_START, 0);
      } else if (isBuffering) {
        isBuffering = false;
        // buffering end
        notifyOnInfo(MEDIA_INFO_BUFFERING_END, 0);
      }
    }
  };

  public ExoMediaPlayer(Context context) {
    AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
    // Buffered milliseconds needed before playback starts, with
    // CloudConfig.DEFAULT_BUFFERED_PLAY_MS as fallback; only the custom load control below uses
    // it.
    int minPlayBuff =
        CloudConfig.getInstance().getIntConfig(" player_play_buffed_ms", CloudConfig.DEFAULT_BUFFERED_PLAY_MS);
    DefaultTrackSelector trackSelector =
        new DefaultTrackSelector(context.getApplicationContext(), videoTrackSelectionFactory);
    DefaultLoadControl loadControl;
    boolean playerUseDefault = CloudConfig.getInstance().getBooleanConfig("player_use_default_control", false);
    if (playerUseDefault) {
      loadControl = new DefaultLoadControl();
    } else {
      // Arguments are min buffer 50 s, max buffer 50 s, buffer needed to start playback
      // (minPlayBuff) and buffer needed to resume after a rebuffer (5 s).
      loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(50000, 50000,
              minPlayBuff, 5000).createDefaultLoadControl();
    }
    exoPlayer = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context))
        .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
    // The log listener gets the track selector and player to read track data; its bandwidth meter
    // is later given to the data source factory.
    exoLogListener = new ExoLogListener(context, trackSelector, exoPlayer);
    exoPlayer.addAnalyticsListener(analyticsListener);
    exoPlayer.addAnalyticsListener(exoLogListener);
  }

  @Override public void setDisplay(SurfaceHolder sh) {
    exoPlayer.setVideoSurfaceHolder(sh);
    // Kept so setScreenOnWhilePlaying can apply the keep-screen-on flag to this holder.
    surfaceHolder = sh;
  }

  @Override
  public void setDataSource(Context context, VDMediaDataSource source) throws IOException {
    // A caller-built MediaSource is used as is, with no URI-based construction.
    if (source.getExtSource() instanceof MediaSource){
      videoSource = (MediaSource) source.getExtSource();
    }else {
      // When the new URI string equals the stored one, as for a player built by MediaPreload and
      // handed out again, the media source already built is kept and only the log URL is updated.
      boolean sameUri = false;
      if (source != null && source.getSourceUri() != null && dataSource != null
          && dataSource.getSourceUri() != null&& source.getSourceUri().toString()
          .equals(dataSource.getSourceUri().toString())) {
        sameUri = true;
      }
      if (sameUri) {
        if (exoLogListener != null) {
          exoLogListener.setUrl(source.getSourceUri().toString());
        }
        Log.i(TAG, " use preload data source");
        // Returns before dataSource is reassigned, so the earlier source object, with its
        // fromPreload flag and layer value, stays in place for start().
        return;
      } else {
        createMediaSource(context, source);
      }
    }
    dataSource = source;
  }

  /**
   * Chooses a MediaSource type from the URI: rtmp URIs get an RTMP progressive source, others are
   * sorted by Util.inferContentType. A null source leaves videoSource unchanged.
   */
  private void createMediaSource(Context context, VDMediaDataSource source) {
    if (source == null) {
      return;
    }
    // Preloaded sources skip this; their URL is set when the player is reused through the same-URI
    // path in setDataSource.
    if (exoLogListener != null && source.getSourceUri() != null && !source.fromPreload()) {
      exoLogListener.setUrl(source.getSourceUri().toString());
    }
    if (source.getSourceUri().toString().startsWith("rtmp")) {
      DataSource.Factory factory = new RtmpDataSourceFactory();
      videoSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(
          source.getSourceUri());
    } else {
      // The log listener's bandwidth meter is passed as transfer listener, so it sees the bytes
      // loaded through this factory.
      DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context,
          Util.getUserAgent(context, context.getPackageName()),
          exoLogListener != null ? exoLogListener.getBandwidthMeter() : null);
      // Inferred from the URI path alone since no extension override is given: a path ending .m3u8
      // gives TYPE_HLS, .mpd gives TYPE_DASH, and .mp4 gives TYPE_OTHER.
      int type = Util.inferContentType(source.getSourceUri(), null);
      switch (type) {
        case C.TYPE_OTHER:
          // Progressive media reads through the shared SimpleCache when one exists, so data
          // already cached comes from disk; with no cache it streams directly.
          SimpleCache cache = CacheInstance.getInstance(context);
          if (exoLogListener != null) {
            exoLogListener.setCache(cache);
          }
          if (cache == null) {
            videoSource =
                new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(source.getSourceUri());
          } else {
            DataSource.Factory cacheDataSourceFactory =
                new CacheDataSourceFactory(cache, defaultDataSourceFactory);
            videoSource =
                new ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(source.getSourceUri());
          }
          break;
        case C.TYPE_DASH:
          videoSource = new DashMediaSource.Factory(
              new DefaultDashChunkSource.Factory(defaultDataSourceFactory),
              defaultDataSourceFactory).createMediaSource(source.getSourceUri());
          break;
        case C.TYPE_HLS:
          videoSource =
              new HlsMediaSource.Factory(defaultDataSourceFactory).createMediaSource(source.getSourceUri());
          break;
        // Any other inferred type, such as Smooth Streaming, ends the call with an unchecked
        // exception that passes out of setDataSource.
        default:
          throw new IllegalStateException("Unsupported type: " + type);
      }
    }
  }

  @Override public VDMediaDataSource getDataSource() {
    return dataSource;
  }

  @Override public void prepareAsync() {
    // Cleared so the next move into STATE_READY reports onPrepared again; prepare needs the
    // videoSource built by setDataSource first.
    preparedNotified = false;
    exoPlayer.prepare(videoSource);
  }

  @Override public void start() {
    // MediaPreload's collector callback sets the layer value on a preloaded source; it goes to the
    // log listener only for such sources and only once known.
    if (dataSource != null && dataSource.fromPreload()&&dataSource.mp4LayerReverse()!=null) {
      exoLogListener.setMp4LayerReverse(dataSource.mp4LayerReverse());
    }
    exoPlayer.setPlayWhenReady(true);
  }

  @Override public void stop() {
    exoPlayer.stop();
  }

  @Override public void pause() {
    exoPlayer.setPlayWhenReady(false);
  }

  @Override public int getAudioSessionId() {
    return AudioManager.AUDIO_SESSION_ID_GENERATE;
  }

  @Override public void setScreenOnWhilePlaying(boolean onWhilePlaying) {
    // Only changes are applied; the flag goes to the holder set through setDisplay, if any, at the
    // time of this call.
    if (keepScreenOn != onWhilePlaying) {
      keepScreenOn = onWhilePlaying;
      updateKeepScreenOn();
    }
  }

  @Override public int getVideoWidth() {
    return videoWidth;
  }

  @Override public int getVideoHeight() {
    return videoHeight;
  }

  @Override
  public boolean isPlaying() {
    // Reports play-when-ready, so it is true after start() even while buffering or before
    // preparation ends.
    return exoPlayer.getPlayWhenReady();
  }

  @Override public void seekTo(long mils) {
    Log.v("EventLogger", "seek to" + mils);
    // Completion comes back later through onSeekProcessed, which calls notifyOnSeekComplete.
    exoPlayer.seekTo(mils);
  }

  @Override
  public long getCurrentPosition() {
    return exoPlayer.getCurrentPosition();
  }

  @Override
  public long getDuration() {
    // ExoPlayer returns C.TIME_UNSET while the duration is unknown.
    return exoPlayer.getDuration();
  }

  @Override public void release() {
    if (exoLogListener != null) {
      exoLogListener.onRelease();
    }
    // Surfaces are detached before release; a released ExoPlayer cannot be prepared again, so this
    // object is finished after the call.
    exoPlayer.setVideoSurfaceHolder(null);
    exoPlayer.setVideoSurface(null);
    exoPlayer.release();
    resetListeners();
    surfaceHolder = null;
    videoHeight = videoWidth = 0;
  }

  @Override public void reset() {
    // Re-prepares the current media source from its start instead of clearing it; with no source
    // yet it does nothing.
    if (videoSource != null) {
      preparedNotified = false;
      exoPlayer.prepare(videoSource);
    }
  }

  @Override public void setVolume(float leftVolume, float rightVolume) {
    // SimpleExoPlayer takes one volume for all channels, so leftVolume sets the level.
    exoPlayer.setVolume(leftVolume);
  }

  @Override public void setAudioStreamType(int streamType) {
    // Maps a legacy stream type to usage and content type; false keeps audio focus handling out of
    // the player.
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(Util.getAudioUsageForStreamType(streamType))
        .setContentType(Util.getAudioContentTypeForStreamType(streamType))
        .build();
    exoPlayer.setAudioAttributes(audioAttributes, false);
  }

  @Override public boolean isLooping() {
    // Looping maps to REPEAT_MODE_ALL; any other repeat mode reads as not looping.
    return exoPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL;
  }

  @Override public void setLooping(boolean looping) {
    exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
  }

  @Override public void setSurface(Surface surface) {
    exoPlayer.setVideoSurface(surface);
  }

  @Override public void setSpeed(float speed) {
    // Changes speed only; this constructor leaves pitch at 1.
    PlaybackParameters playbackParameters = new PlaybackParameters(speed);
    exoPlayer.setPlaybackParameters(playbackParameters);
  }

  private void updateKeepScreenOn() {
    if (surfaceHolder != null) {
      surfaceHolder.setKeepScreenOn(keepScreenOn);
    }
  }

  @Override
  public void setOnPreparedListener(OnPreparedListener listener) {
    super.setOnPreparedListener(listener);
    if (listener == null) {
      return;
    }
    // A listener attached after the player reached READY, as with a reused preloaded player, would
    // miss the one-time prepared event, so it is called at once.
    if (playbackState == Player.STATE_READY) {
      Log.i(TAG, " already prepared");
      listener.onPrepared(this);
    }
  }

  /**
   * These setters only delegate to AbstractMediaPlayer; events reach them through the notify
   * methods called by the analytics listener above.
   */
  @Override public void setOnCompletionListener(OnCompletionListener listener) {
    super.setOnCompletionListener(listener);
  }

  @Override public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    super.setOnSeekCompleteListener(listener);
  }

  @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    super.setOnVideoSizeChangedListener(listener);
  }

  @Override public void setOnErrorListener(OnErrorListener listener) {
    super.setOnErrorListener(listener);
  }

  @Override public void setOnInfoListener(OnInfoListener listener) {
    super.setOnInfoListener(listener);
  }
}
