/*
 * Drives CMDClip and CMDCompress through the MediaKit exporter, with GpuShadows replacing the GPU
 * path. Each callback appends to events, and until waits for the first one. frames counts what the
 * muxer wrote by counting "video" markers in the output file. The steps run in order on one 600 ms
 * clip: cut 200..400 ms, compress the whole clip, then compress a missing file.
 */
package com.fenvolin.videolib.ffmpeg.cmd;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;

import com.fenvolin.videolib.ffmpeg.IFFMpegCallback;
import com.jalnelix.android.lib.media.mediakit.MediaKit;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The transcoding steps through the toolkit's exporter (Robolectric's muxer writes 8 bytes "video"
 * per frame that the GPU stand-in queues): a clip keeps its range, a compression the whole file, and
 * an unreadable input posts the failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.v2", shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.Fences.class})
public class TranscodeCMDTest {
    // Holds the source clip and every output, and is removed after the test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // A copy-on-write list, because callbacks may append from a worker thread while until reads
    // the list from the test thread.
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final IFFMpegCallback callback = new IFFMpegCallback() {
        public void onSuccess(String out) { events.add(out); }
        public void onError(int ret) { events.add("error " + ret); }
    };

    // ISO-8859-1 maps each byte to one char, and split with -1 keeps trailing empty pieces. For
    // example, "videovideo" splits into three pieces, giving 2.
    private int frames(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1").split("video", -1).length - 1;
    }

    @Test
    public void clipAndCompressPostTheirOutputOrTheFailure() throws Exception {
        // These three calls come before the first command, so the exporter finds codecs, an
        // initialised MediaKit and readable files.
        TestMedia.codecs();
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
        TestMedia.filesByDescriptor();
        String clip = TestMedia.video(folder.getRoot(), "clip.mp4", 600);

        String cut = new File(folder.getRoot(), "cut.mp4").getPath();
        // Cuts from 200 ms to 400 ms of the 600 ms clip.
        CMDClip.newCMD(clip, cut, 200, 400).run(callback);
        until(() -> !events.isEmpty());
        // Exactly one event, the output path, which also shows no error was reported.
        assertEquals(List.of(cut), events);
        // 200..400 ms: frames at 0..198 ms of the output
        assertEquals(7, frames(cut));

        events.clear();
        String small = new File(folder.getRoot(), "small.mp4").getPath();
        new CMDCompress(clip, small).run(callback);
        until(() -> !events.isEmpty());
        assertEquals(List.of(small), events);
        // The whole clip is kept, so more frames are written than in the 200 ms cut.
        assertEquals(19, frames(small));

        events.clear();
        // The input was never created, so the exporter cannot read it and the callback reports -1.
        new CMDCompress(new File(folder.getRoot(), "none.mp4").getPath(), small + "2").run(callback);
        until(() -> !events.isEmpty());
        assertEquals(List.of("error -1"), events);
    }
}
