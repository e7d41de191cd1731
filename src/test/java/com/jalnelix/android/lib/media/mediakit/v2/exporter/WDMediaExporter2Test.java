package com.jalnelix.android.lib.media.mediakit.v2.exporter;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDAudioTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDVideoTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Export through the v2 tracks: a clip's video and sound tracks in, an MP4 out (Robolectric's
 * muxer writes the samples' bytes in order: 8 bytes "video" per frame the GPU stand-in queues,
 * and the clip's PCM, which the AAC codecs pass through).
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the v2 codec selector and MediaKit read the device's codec list once)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.v2", shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.Fences.class})
public class WDMediaExporter2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportsVideoAndAudioTracksToMp4WithProgress() throws Exception {
        TestMedia.codecs();
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
        TestMedia.filesByDescriptor();
        String clip = TestMedia.video(folder.getRoot(), "clip.mp4", 300);
        WDVideoTrack video = new WDVideoTrack();
        video.setDataSource(new FileSource(clip));
        WDAudioTrack audio = new WDAudioTrack();
        audio.setDataSource(new FileSource(clip));
        File output = new File(folder.getRoot(), "out/v2.mp4");
        List<String> events = new CopyOnWriteArrayList<>();
        List<Float> progress = new CopyOnWriteArrayList<>();

        WDMediaExporter2 exporter = new WDMediaExporter2();
        exporter.setWidth(64);
        exporter.setHeight(48);
        exporter.addTrack(video);
        exporter.addTrack(audio);
        exporter.setOutputSource(output);
        exporter.setExportProcessListener(new MediaExporter.ExportProcessListener() {
            public void onExportStart() { events.add("start"); }
            public void onExportProcess(float value) { progress.add(value); }
            public void onExportSuccess() { events.add("success"); }
            public void onExportError(Exception e) { events.add("error " + e); }
            public void onExportStop() { events.add("stop"); }
        });
        exporter.start();
        until(() -> events.contains("stop"));

        assertEquals(List.of("start", "success", "stop"), events);
        assertTrue(progress.get(progress.size() - 1) > 0.9f);
        String text = new String(Files.readAllBytes(output.toPath()), "ISO-8859-1");
        // one video sample per 33 ms frame (0..297), and the clip's sound (PCM 0x1000)
        assertEquals(10, text.split("video", -1).length - 1);
        assertTrue(text.contains("\u0000\u0010\u0000\u0010\u0000\u0010\u0000\u0010"));
    }
}
