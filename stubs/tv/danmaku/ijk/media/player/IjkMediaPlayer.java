/*
 * Small replacement for the ijkplayer library (tv.danmaku.ijk.media.player), which no registry
 * serves: only what IjkVideoView and MediaManager call. Every player hands on to the platform's
 * android.media.MediaPlayer (as the library's own AndroidMediaPlayer does); there is no FFmpeg.
 */
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Without FFmpeg there is no native library to load: the loader is kept but never asked, the
 * options are kept and do not change playback, which the platform player does.
 */
public class IjkMediaPlayer extends AndroidMediaPlayer {

    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int IJK_LOG_SILENT = 8;
    /** FourCC "RV32". */
    public static final int SDL_FCC_RV32 = 0x32335652;

    private final IjkLibLoader libLoader;
    private final Map<String, Long> options = new HashMap<>();

    public IjkMediaPlayer(IjkLibLoader libLoader) {
        this.libLoader = libLoader;
    }

    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }
}
