package com.jalnelix.android.lib.media.mediakit;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * generateVideo: a range of a clip decoded, redrawn into the encoder's surface and muxed with the
 * clip's sound into an MP4 (Robolectric's muxer writes the samples' bytes in order: 8 bytes
 * "video" per frame the GPU stand-in queues, and the clip's PCM, which the AAC codecs pass through).
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the frame-service codecs read the device's codec list once)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.codec.util", shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.ImagePlanes.class})
public class WDMediaExporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportsARangeWithItsSoundToMp4() throws Exception {
        TestMedia.codecs();
        TestMedia.filesByDescriptor();
        List<String> events = new CopyOnWriteArrayList<>();
        List<Float> progress = new CopyOnWriteArrayList<>();
        WDMediaExporter exporter = new WDMediaExporter();
        exporter.setPath(TestMedia.video(folder.getRoot(), "clip.mp4", 900));
        exporter.setStartUs(300_000);
        exporter.setDurationUs(300_000);
        exporter.addEditProcessListener(new WDMediaExporter.OnEditProcessListener() {
            public void onEditProcess(float process) { progress.add(process); }
            public void onEditError(Exception e) { events.add("error " + e); }
            public void onEditSuccess() { events.add("success"); }
        });
        File output = new File(folder.getRoot(), "out.mp4");
        exporter.generateVideo(output.getPath());
        until(() -> !events.isEmpty());

        assertEquals(List.of("success"), events);
        assertTrue(progress.get(progress.size() - 1) > 0.8f);
        String text = new String(Files.readAllBytes(output.toPath()), "ISO-8859-1");
        // one video sample per 33 ms frame from 300 ms to the first at or past 600 ms
        assertEquals(11, text.split("video", -1).length - 1);
        // the range's sound (PCM 0x1000), 300 ms of it and not the whole clip's
        assertTrue(text.contains("\u0000\u0010\u0000\u0010\u0000\u0010\u0000\u0010"));
        assertTrue(text.length() < 44100 * 4 * 400 / 1000);
    }
}
