/*
 * Checks WDVideoThumbnail on a generated 900 ms clip, asking first for listed times and then for a
 * count of evenly spaced ones. The helper builds a thumbnailer set to 40x30 whose listener writes
 * index@milliseconds:WxH into one shared list, so a single assertion checks order, time and bitmap
 * size. Each run uses its own clip file, and the list is cleared between the runs.
 */
package com.jalnelix.android.lib.media.mediakit.v2.thumbnail;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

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
 * Thumbnails of a clip through the v2 player: one bitmap of the asked size for each asked time
 * (or for each of count evenly spaced times), read back from the ImageReader each frame is drawn into.
 */
@RunWith(RobolectricTestRunner.class)
// the v2 tests' sandbox (the v2 codec selector and MediaKit read the device's codec list once)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.v2", shadows = {GpuShadows.SurfaceInputCodec.class,
        GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class, GpuShadows.PresentationTime.class,
        GpuShadows.Fences.class, GpuShadows.ImagePlanes.class})
public class WDVideoThumbnailTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> thumbnails = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestMedia.codecs();
        TestMedia.filesByDescriptor();
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
    }

    // Each call writes a separate clip under the temp folder by name, so the two runs do not share
    // a file.
    private WDVideoThumbnail thumbnail(String name) throws Exception {
        WDVideoThumbnail thumbnail = new WDVideoThumbnail();
        thumbnail.setPath(TestMedia.video(folder.getRoot(), name, 900));
        thumbnail.setThumbnailWidth(40);
        thumbnail.setThumbnailHeight(30);
        thumbnail.addThumbnailListener((index, timeUs, bitmap) ->
                thumbnails.add(index + "@" + timeUs / 1000 + ":" + bitmap.getWidth() + "x" + bitmap.getHeight()));
        return thumbnail;
    }

    @Test
    public void aBitmapForEachAskedTimeOrCount() throws Exception {
        WDVideoThumbnail times = thumbnail("times.mp4");
        // Times are in microseconds and given out of order; the expected list shows they come back
        // sorted, with 200 ms as index 0 and 600 ms as index 1.
        times.setThumbnailTime(List.of(600_000L, 200_000L));
        times.start();
        until(() -> thumbnails.size() == 2);
        // The short sleep after the count is reached lets any extra thumbnail arrive, so the
        // exact-list check also catches surplus bitmaps.
        Thread.sleep(200);
        assertEquals(List.of("0@200:40x30", "1@600:40x30"), thumbnails);
        times.stop();

        thumbnails.clear();
        WDVideoThumbnail count = thumbnail("count.mp4");
        // Three thumbnails over 900 ms land at 0, 300 and 600 ms, as the check below expects:
        // steps of duration divided by count, with the end not included.
        count.setThumbnailCount(3);
        count.start();
        until(() -> thumbnails.size() == 3);
        Thread.sleep(200);
        assertEquals(List.of("0@0:40x30", "1@300:40x30", "2@600:40x30"), thumbnails);
        count.stop();
    }
}
