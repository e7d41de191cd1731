/*
 * Previews a 300 ms one-clip timeline through DualProcessor, with the codec, extractor, EGL and
 * presentation-time shadows in place. The first test checks the exact listener event order across
 * start, pause, seek, resume, end and release. The second checks that a running player wraps back
 * to frame 0 after frame 297. Listener callbacks come from the player's threads into copy-on-write
 * lists, and the test thread waits on them with TestMedia.until. onStop is recorded as "pause" and
 * onFinish as "resume".
 */
package com.jalnelix.android.lib.media.mediakit.core;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.core.render.TimelineClip;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Preview of a timeline as the editor drives it: pause, resume, seekTo and release; frames are
 * drawn to a TextureView's SurfaceTexture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class, GpuShadows.PresentationTime.class})
public class DualProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Integer> frames = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestMedia.codecs();
        // FRAMES_SHOWN is static and counts across every test in the JVM, so it starts each test
        // at zero.
        GpuShadows.FRAMES_SHOWN.set(0);
    }

    private DualProcessor player(boolean looping) throws Exception {
        // The frame values the tests expect (198, 231, 264, 297) are steps of 33 up to the end of
        // this 300 ms clip.
        VideoSource source = new VideoSource(TestMedia.video(folder.getRoot(), "clip.mp4", 300));
        Timeline timeline = new Timeline(64, 48);
        TimelineClip clip = new TimelineClip(source);
        clip.setAudioEnabled(true);
        timeline.getRoot().addItem(clip);

        DualProcessor player = new DualProcessor(timeline);
        // True makes the preview loop back to the start; false plays through once and stops, as
        // the two tests show.
        player.setRunning(looping);
        player.addListener(new BaseMediaProcessor.Listener() {
            public void onStart() { events.add("start"); }
            // Only the final frame adds "end", so a pass through the clip adds it once.
            public void onFrame(int index, boolean isFinal) { frames.add(index); if (isFinal) events.add("end"); }
            public void onError(Exception e) { events.add("error " + e); }
            public void onStop() { events.add("pause"); }
            public void onFinish() { events.add("resume"); }
            public void onCancel() { events.add("cancel"); }
        });
        return player;
    }

    @Test
    public void previewStartsSeeksPausesResumesAndStops() throws Exception {
        DualProcessor player = player(false);
        SurfaceTexture view = new SurfaceTexture(false);
        // Sized to match the 64x48 timeline the frames are drawn for.
        view.setDefaultBufferSize(64, 48);
        player.addSurface(view);

        player.start();
        until(() -> events.contains("start") && !frames.isEmpty());
        player.pause();
        until(() -> events.contains("pause"));
        // Seeks while still paused; waiting for frame 198 shows that a seek delivers a frame
        // without a resume.
        player.seekTo(200);
        until(() -> frames.contains(198));
        player.resume();
        // not looping: it plays on from the seek to the end and stops there
        until(() -> events.contains("end"));
        player.removeSurface(view);
        player.release();
        until(() -> events.contains("cancel"));
        // Checking the exact list also rules out an error event or a second pause or resume.
        assertEquals(List.of("start", "pause", "resume", "end", "cancel"), events);
        // The last delivered frame must reach at least 297, the final 33-step frame of the 300 ms
        // clip.
        assertTrue(frames.get(frames.size() - 1) >= 297);
        // the clip's frames were decoded onto the texture drawn, at least 198, 231, 264 and 297
        assertTrue(GpuShadows.FRAMES_SHOWN.get() >= 4);
    }

    @Test
    public void aRunningPreviewLoopsFromTheStart() throws Exception {
        DualProcessor player = player(true);
        player.start();
        // Waits for frame 0 to appear after the first 297, which shows that playback wrapped.
        until(() -> frames.indexOf(297) >= 0 && frames.lastIndexOf(0) > frames.indexOf(297));
        player.release();
        until(() -> events.contains("cancel"));
        // Only the first and last events are fixed, since a looping run may report others in
        // between.
        assertEquals("start", events.get(0));
        assertEquals("cancel", events.get(events.size() - 1));
    }
}
