/*
 * Small replacement for the ijkplayer library (tv.danmaku.ijk.media.player), which no registry
 * serves: only what IjkVideoView and MediaManager call. Every player hands on to the platform's
 * android.media.MediaPlayer (as the library's own AndroidMediaPlayer does); there is no FFmpeg.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * Wraps a player; every call goes to the wrapped one, callbacks too (they name the wrapped
 * player as their source).
 */
public class TextureMediaPlayer implements IMediaPlayer {

    /**
     * ijkplayer's TextureMediaPlayer also keeps a SurfaceTexture that a view can reattach; this
     * one holds only the wrapped player.
     */
    private final IMediaPlayer player;

    public TextureMediaPlayer(IMediaPlayer player) {
        this.player = player;
    }

    @Override public void setDisplay(SurfaceHolder holder) { player.setDisplay(holder); }
    @Override public void setSurface(Surface surface) { player.setSurface(surface); }
    @Override public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException { player.setDataSource(context, uri, headers); }
    @Override public void setDataSource(String path) throws IOException { player.setDataSource(path); }
    @Override public void setDataSource(MediaDataSource source) throws IOException { player.setDataSource(source); }
    @Override public void prepareAsync() { player.prepareAsync(); }
    @Override public void start() { player.start(); }
    @Override public void pause() { player.pause(); }
    @Override public void seekTo(long msec) { player.seekTo(msec); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public int getVideoWidth() { return player.getVideoWidth(); }
    @Override public int getVideoHeight() { return player.getVideoHeight(); }
    @Override public int getVideoSarNum() { return player.getVideoSarNum(); }
    @Override public int getVideoSarDen() { return player.getVideoSarDen(); }
    @Override public void setAudioStreamType(int streamType) { player.setAudioStreamType(streamType); }
    @Override public void setVolume(float leftVolume, float rightVolume) { player.setVolume(leftVolume, rightVolume); }
    @Override public void reset() { player.reset(); }
    @Override public void release() { player.release(); }
    /**
     * In ijkplayer this wrapper passes itself to listeners; here they get the wrapped player, so a
     * listener that checks its source against this wrapper finds no match.
     */
    @Override public void setOnPreparedListener(OnPreparedListener listener) { player.setOnPreparedListener(listener); }
    @Override public void setOnCompletionListener(OnCompletionListener listener) { player.setOnCompletionListener(listener); }
    @Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { player.setOnBufferingUpdateListener(listener); }
    @Override public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { player.setOnSeekCompleteListener(listener); }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { player.setOnVideoSizeChangedListener(listener); }
    @Override public void setOnErrorListener(OnErrorListener listener) { player.setOnErrorListener(listener); }
    @Override public void setOnInfoListener(OnInfoListener listener) { player.setOnInfoListener(listener); }
}
