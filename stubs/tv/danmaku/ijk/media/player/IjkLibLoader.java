/*
 * Small replacement for the ijkplayer library (tv.danmaku.ijk.media.player), which no registry
 * serves: only what IjkVideoView and MediaManager call. Every player hands on to the platform's
 * android.media.MediaPlayer (as the library's own AndroidMediaPlayer does); there is no FFmpeg.
 */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
