/*
 * Plays a 900 ms test clip once through WDMediaPlayer, with the GpuShadows decoder and EGL shadows
 * named in the Config, and checks what its listeners report. The single test starts playback and
 * waits for 100 ms of progress. It then seeks to 600 ms, waits for the end and releases the player
 * before asserting anything. The assertions cover the info line, the end event, and the progress
 * times against the frame times the texture listener was handed.
 */
package com.jalnelix.android.lib.media.mediakit;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Playback through the frame-service decoders: the clip's info, each frame drawn into the preview
 * with its progress, a seek forward, and the end.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the frame-service codecs read the device's codec list once)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.codec.util", shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.ImagePlanes.class})
public class WDMediaPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsSeeksAndEnds() throws Exception {
        TestMedia.codecs();
        TestMedia.filesByDescriptor();
        // These are copy-on-write lists so that the listener callbacks and the test thread polling
        // them through until can share them.
        List<String> events = new CopyOnWriteArrayList<>();
        List<Long> progress = new CopyOnWriteArrayList<>();
        List<Long> drawn = new CopyOnWriteArrayList<>();
        WDMediaPlayer player = new WDMediaPlayer();
        player.setPath(TestMedia.video(folder.getRoot(), "clip.mp4", 900));
        player.setLoop(false);
        player.addPreview(new SurfaceTexture(false));
        // Returning the given texture id unchanged leaves each frame as it was decoded; the hook
        // only logs the frame time it is handed.
        player.setTextureProcessListener(new WDTextureProcessListener() {
            public int onInputTextureProcess(int textureId, int width, int height, long frameTimeUs) {
                drawn.add(frameTimeUs);
                return textureId;
            }

            public void onTextureDestroyed() {
            }
        });
        player.addMediaPlayListener(new WDMediaPlayer.MediaPlayerListener() {
            public void onPlayEnd() { events.add("end"); }
            public void onPlayProgress(long presentationTimeUs) { progress.add(presentationTimeUs); }
            public void onPlayInfo(WDMediaPlayer.PlayInfo info) {
                events.add("info " + info.getVideoWidth() + "x" + info.getVideoHeight() + " " + info.getDurationUs() / 1000 + "ms");
            }
            public void onPlayerError(Exception e) { events.add("error " + e); }
        });
        player.start();
        // Waiting for a progress time of at least 100 000 µs makes the seek happen once playback
        // is under way. The 600 000 µs target is then forward of the current position.
        until(() -> !progress.isEmpty() && progress.get(progress.size() - 1) >= 100_000);
        player.seekTo(600_000);
        until(() -> events.contains("end"));
        player.release();

        // Exactly these two events means no onPlayerError fired. The info line shows the size as
        // 64x48 and the duration in whole milliseconds: 900 000 µs / 1000 = 900.
        assertEquals(List.of("info 64x48 900ms", "end"), events);
        // The two lists are equal, so every frame handed to the texture listener was also reported
        // as progress, with the same time and in the same order.
        assertEquals(drawn, progress);
        // The end is reached after the seek: the last progress time falls at or after 866 ms of
        // the 900 ms clip.
        assertTrue(progress.get(progress.size() - 1) >= 866_000);
        // the frames between the seek and 600 ms were skipped
        assertTrue(progress.size() < 27);
    }
}
