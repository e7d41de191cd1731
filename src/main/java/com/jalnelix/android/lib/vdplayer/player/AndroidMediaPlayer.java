/*
 * Adapts the platform android.media.MediaPlayer to the IMediaPlayer contract. The constructor
 * creates the platform player, selects the music stream and registers one adapter object for all
 * eight platform callbacks. The adapter forwards each callback to the notify helpers inherited
 * from AbstractMediaPlayer, so client listeners receive this wrapper rather than the platform
 * player. Most control calls pass straight through. isPlaying, getCurrentPosition, getDuration and
 * reset catch IllegalStateException, which the platform throws when a call comes in the wrong
 * state. The usual order is setDataSource, then prepareAsync, then start once onPrepared arrives.
 */
package com.jalnelix.android.lib.vdplayer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AndroidMediaPlayer extends AbstractMediaPlayer {

    private final MediaPlayer internalMediaPlayer;
    private final AndroidMediaPlayerListenerAdapter internalListenerAdapter;

    /**
     * Set only by release and checked only by setDisplay, so that call does nothing on a released
     * player.
     */
    private boolean isReleased = false;
    /**
     * Holds the last source passed to setDataSource, for getDataSource.
     */
    private VDMediaDataSource source;


    public AndroidMediaPlayer() {

        internalMediaPlayer = new MediaPlayer();
        // Audio defaults to the music stream; setAudioStreamType can change it later.
        internalMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        internalListenerAdapter = new AndroidMediaPlayerListenerAdapter(this);

        // The adapter is built first because it must exist before it can be registered.
        attachInternalListeners();

    }

    private void attachInternalListeners() {
        internalMediaPlayer.setOnPreparedListener(internalListenerAdapter);
        internalMediaPlayer.setOnBufferingUpdateListener(internalListenerAdapter);
        internalMediaPlayer.setOnCompletionListener(internalListenerAdapter);
        internalMediaPlayer.setOnSeekCompleteListener(internalListenerAdapter);
        internalMediaPlayer.setOnVideoSizeChangedListener(internalListenerAdapter);
        internalMediaPlayer.setOnErrorListener(internalListenerAdapter);
        internalMediaPlayer.setOnInfoListener(internalListenerAdapter);
        internalMediaPlayer.setOnTimedTextListener(internalListenerAdapter);

    }


    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (!isReleased) {
            internalMediaPlayer.setDisplay(sh);
        }
    }

    @Override
    public void setDataSource(Context mContext, VDMediaDataSource source) throws IOException {
        this.source = source;

        Object ext = source.getExtSource();
        if (Build.VERSION.SDK_INT >= 23 && ext instanceof MediaDataSource) {
            internalMediaPlayer.setDataSource((MediaDataSource)ext);
        } else {
            internalMediaPlayer.setDataSource(mContext, source.getSourceUri());
        }
    }

    @Override
    public VDMediaDataSource getDataSource() {
        return this.source;
    }

    @Override
    public void prepareAsync() {
        internalMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        internalMediaPlayer.start();
    }

    @Override
    public void stop() {
        internalMediaPlayer.stop();
    }

    @Override
    public void pause() {
        internalMediaPlayer.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        internalMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return internalMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return internalMediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        // Returns false instead of throwing when the platform player is in a state where isPlaying
        // is not allowed, such as after release.
        try {
            return internalMediaPlayer.isPlaying();
        }catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void seekTo(long msec) {
        // The platform call takes int milliseconds, so the long from the interface is narrowed
        // with a cast.
        internalMediaPlayer.seekTo((int)msec);
    }

    @Override
    public long getCurrentPosition() {
        // Returns 0 when the platform rejects the call in its current state; getDuration follows
        // the same rule.
        try {
            return internalMediaPlayer.getCurrentPosition();
        }catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public long getDuration() {
        try {
            return internalMediaPlayer.getDuration();
        }catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void release() {
        isReleased = true;
        internalMediaPlayer.release();
        resetListeners();
    }

    @Override
    public void reset() {
        // An IllegalStateException from reset is only logged, and the caller carries on as if the
        // reset had succeeded.
        try {
            internalMediaPlayer.reset();
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSpeed(float speed) {
        //do nothing
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        internalMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public int getAudioSessionId() {
        return internalMediaPlayer.getAudioSessionId();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        internalMediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public boolean isLooping() {
        return internalMediaPlayer.isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        internalMediaPlayer.setLooping(looping);
    }

    @Override
    public void setSurface(Surface surface) {
        internalMediaPlayer.setSurface(surface);
    }

    /**
     * A single object implements all eight platform listener interfaces and reaches the wrapper
     * through a WeakReference. Each callback ignores the event, or reports it as unhandled, once
     * that reference has been cleared.
     */
    private class AndroidMediaPlayerListenerAdapter implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnTimedTextListener,
            MediaPlayer.OnVideoSizeChangedListener {

        private final WeakReference<AndroidMediaPlayer> weakAndroidMediaPlayer;

        private AndroidMediaPlayerListenerAdapter(final AndroidMediaPlayer player) {
            this.weakAndroidMediaPlayer = new WeakReference<AndroidMediaPlayer>(player);
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            if (mediaPlayer != null) {
                mediaPlayer.notifyOnPrepared();
            }
        }

        @Override
        public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            if (mediaPlayer != null) {
                mediaPlayer.notifyOnBufferingUpdate(percent);
            }
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            if (mediaPlayer != null) {
                mediaPlayer.notifyOnCompletion();
            }
        }

        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            // False means unhandled: there is no wrapper, no client listener, or the listener
            // returned false. For the platform player, an unhandled error leads to its completion
            // callback.
            return mediaPlayer != null && mediaPlayer.notifyOnError(what, extra);
        }

        @Override
        public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            return mediaPlayer != null && mediaPlayer.notifyOnInfo(what, extra);
        }

        @Override
        public void onSeekComplete(final MediaPlayer mp) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            if (mediaPlayer != null) {
                mediaPlayer.notifyOnSeekComplete();
            }
        }

        @Override
        public void onTimedText(final MediaPlayer mp, final TimedText text) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            if (mediaPlayer != null) {
                // Converts the platform TimedText into a VDTimedText holding its bounds and text;
                // a null platform text is passed on as null.
                mediaPlayer.notifyOnTimedText(text != null ? new VDTimedText(text.getBounds(), text.getText()) : null);
            }
        }

        @Override
        public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
            final AndroidMediaPlayer mediaPlayer = weakAndroidMediaPlayer.get();
            if (mediaPlayer != null) {
                mediaPlayer.notifyOnVideoSizeChanged(width, height);
            }
        }
    }


}
