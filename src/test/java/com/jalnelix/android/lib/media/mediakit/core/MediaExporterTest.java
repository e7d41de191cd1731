package com.jalnelix.android.lib.media.mediakit.core;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.core.render.TimelineClip;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Export of a timeline to MP4: Robolectric's muxer writes each sample's bytes to the file in the
 * order it gets them (video samples are the 8 bytes "video" the GPU stand-in queues per frame,
 * audio the mixed PCM the AAC encoder passes through).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.Fences.class})
public class MediaExporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Float> progress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestMedia.codecs();
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private MediaExporter exporter(int durationMs, File output) throws Exception {
        Timeline timeline = new Timeline(64, 48);
        TimelineClip clip = new TimelineClip(new VideoSource(TestMedia.video(folder.getRoot(), "clip.mp4", durationMs)));
        clip.setAudioEnabled(true);
        timeline.getRoot().addItem(clip);
        MediaExporter exporter = new MediaExporter(timeline);
        exporter.setOutputPath(output.getPath());
        exporter.setListener(new MediaExporter.ExportListener() {
            public void onStart() { events.add("start"); }
            public void onProgress(float value) { progress.add(value); }
            public void onError(Exception e) { events.add("error"); }
            public void onSuccess() { events.add("success"); }
            public void onStop() { events.add("stop"); }
            public void onCancel() { events.add("cancel"); }
        });
        return exporter;
    }

    @Test
    public void exportWritesVideoAndAudioSamplesAndReportsProgress() throws Exception {
        File output = new File(folder.getRoot(), "out/edited.mp4");
        exporter(300, output).start();
        until(() -> events.contains("success"));
        assertEquals(List.of("start", "success"), events);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(progress.get(progress.size() - 1) > 0.9f);

        byte[] bytes = Files.readAllBytes(output.toPath());
        String text = new String(bytes, "ISO-8859-1");
        // one video sample per 33 ms frame (0..297), and the clip's sound (PCM 0x1000) mixed in
        assertEquals(10, text.split("video", -1).length - 1);
        assertTrue(text.contains("\u0000\u0010\u0000\u0010"));
        assertTrue(bytes.length - 10 * 8 >= 44100 * 4 * 300 / 1000);
        // the temp file is gone
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getExternalFilesDir("video"), "").list().length);
    }

    @Test
    public void cancelStopsTheExportWithoutOutput() throws Exception {
        File output = new File(folder.getRoot(), "cancelled.mp4");
        MediaExporter exporter = exporter(20000, output);
        exporter.start();
        until(() -> !progress.isEmpty());
        exporter.cancel();
        until(() -> events.contains("cancel"));
        assertEquals(List.of("start", "cancel"), events);
        assertFalse(output.exists());
    }

    /**
     * The editor's cancel button stops the export; the exporter can start again afterwards.
     */
    @Test
    public void aStoppedExportCanStartAgain() throws Exception {
        File output = new File(folder.getRoot(), "again.mp4");
        MediaExporter exporter = exporter(3000, output);
        exporter.start();
        until(() -> !progress.isEmpty());
        exporter.stop();
        until(() -> events.contains("stop"));
        assertFalse(output.exists());
        exporter.start();
        until(() -> events.contains("success"));
        assertEquals(List.of("start", "stop", "start", "success"), events);
        assertTrue(output.exists());
    }

    @Test
    public void anUnreadableSourceEndsInTheErrorCallback() throws Exception {
        ShadowMediaCodec.addDecoder("c2.test.aac.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> {
                    throw new IllegalStateException("unreadable sample");
                }));
        File output = new File(folder.getRoot(), "broken.mp4");
        exporter(300, output).start();
        until(() -> events.contains("error"));
        Thread.sleep(200);
        TestMedia.until(() -> true);
        assertEquals(List.of("start", "error"), events);
        assertFalse(output.exists());
    }
}
