package com.jalnelix.android.lib.media.mediakit;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;

import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Thumbnails through the frame-service decoder: one bitmap of the asked size for each asked time,
 * in time order, read back from the ImageReader each frame is drawn into.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the frame-service codecs read the device's codec list once)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.codec.util", shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.ImagePlanes.class})
public class WDMediaThumbnailTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBitmapForEachAskedTimePastARepeatedOne() throws Exception {
        TestMedia.codecs();
        TestMedia.filesByDescriptor();
        List<String> thumbnails = new CopyOnWriteArrayList<>();
        WDMediaThumbnail thumbnail = new WDMediaThumbnail();
        thumbnail.setPath(TestMedia.video(folder.getRoot(), "clip.mp4", 900));
        thumbnail.setThumbnailWidth(40);
        thumbnail.setThumbnailHeight(30);
        thumbnail.addThumbnailListener((index, timeUs, bitmap) ->
                thumbnails.add(index + "@" + timeUs / 1000 + ":" + bitmap.getWidth() + "x" + bitmap.getHeight()));
        // a repeated time is skipped, the times after it are kept
        thumbnail.setThumbnailTime(Arrays.asList(600_000L, 600_000L, 200_000L));
        thumbnail.start();
        until(() -> thumbnails.size() == 2);
        Thread.sleep(200);
        assertEquals(List.of("0@200:40x30", "1@600:40x30"), thumbnails);
        thumbnail.stop();
    }
}
