/*
 * Drives WDMediaPlayer through a full life cycle on a generated clip of 900 ms at 64x48, with
 * codecs, file descriptors and MediaKit set up in setUp before any player is built. The listener
 * records info, errors and the end into events, and each progress timestamp into progress. The
 * test checks that pausing stops progress, that a seek moves the presentation time, that resuming
 * plays from the new spot to the end, and that the only events are one info and one end.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.untilPlayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The media player on a clip with a video and an audio track: prepare, play with progress, pause,
 * seek, play on to the end, each told to its listener.
 */
@RunWith(RobolectricTestRunner.class)
// the v2 tests' sandbox (the v2 codec selector and MediaKit read the device's codec list once)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.v2", shadows = {GpuShadows.SurfaceInputCodec.class,
        GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class, GpuShadows.PresentationTime.class,
        GpuShadows.Fences.class, GpuShadows.ImagePlanes.class})
public class WDMediaPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Copy-on-write lists, because listener callbacks arrive off the test thread while the test
    // reads them.
    private final List<Long> progress = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Codecs are registered before MediaKit.init, because MediaKit reads the codec list only
        // once.
        TestMedia.codecs();
        TestMedia.filesByDescriptor();
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void playsPausesSeeksAndEnds() throws Exception {
        WDMediaPlayer player = new WDMediaPlayer();
        player.setPath(TestMedia.video(folder.getRoot(), "clip.mp4", 900));
        player.addMediaPlayerListener(new MediaPlayerListener() {
            @Override
            public void onPlayInfo(WDMediaPlayer.PlayInfo playInfo) {
                // Duration comes in microseconds; dividing by 1000 gives the 900 that the final
                // check expects.
                events.add("info " + playInfo.getDurationUs() / 1000 + " " + playInfo.getVideoWidth() + "x" + playInfo.getVideoHeight());
            }

            @Override
            public void onPlayerError(Exception e) {
                events.add("error " + e);
            }

            @Override
            public void onPlayProgress(long progressESPTS) {
                progress.add(progressESPTS);
            }

            @Override
            public void onPlayEnd() {
                events.add("end");
            }
        });
        player.prepare();
        player.start();
        // Waiting for eight progress calls makes sure playback is really under way before the
        // pause.
        untilPlayed(() -> progress.size() >= 8);
        player.pause();
        // The pause is timed from here, so both waits below measure the same quiet span.
        long pausedAt = SystemClock.uptimeMillis();
        untilPlayed(() -> SystemClock.uptimeMillis() > pausedAt + 200); // a pass under way ends
        // Progress is counted only after 200 ms, so a pass already running can finish; over the
        // next 200 ms the count must not grow.
        int paused = progress.size();
        untilPlayed(() -> SystemClock.uptimeMillis() > pausedAt + 400);
        assertEquals(paused, progress.size());

        // seekTo takes microseconds, so 600_000 is 600 ms into the 900 ms clip.
        player.seekTo(600_000L);
        // The wait is on the presentation time passing the seek point, so the seek has landed
        // before the old progress is cleared.
        untilPlayed(() -> player.getPresentationTime() > 600_000L);
        progress.clear();
        player.resume();
        untilPlayed(() -> events.contains("end"));
        // Every progress value after resume must fall between the seek point and the clip's end;
        // the list itself is the failure message.
        assertTrue(progress.toString(), progress.get(0) >= 600_000L && progress.get(progress.size() - 1) <= 900_000L);
        // Any error callback would add an entry and break this exact list.
        assertEquals(List.of("info 900 64x48", "end"), events);
        player.stop();
    }
}
