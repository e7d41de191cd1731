/*
 * Checks that ThumbnailExtractor, given a timeline holding one 900 ms clip of TestMedia's video,
 * reports one bitmap for each extract call, in the order of the calls and at the size each call
 * asked for. The listener writes into concurrent collections, and the test reads them while until
 * runs the main looper. The wait ends on the fourth thumbnail or on the first error, so a failure
 * stops it early instead of running into the forty-second timeout.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.core.render.TimelineClip;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The trim strip's thumbnails: one bitmap of the asked size per asked time, in order, read back
 * from an ImageReader the frame is drawn into.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class, GpuShadows.PresentationTime.class, GpuShadows.ImagePlanes.class})
public class ThumbnailExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The fake H.264 and AAC codecs must be listed before any extractor is built, because the
        // toolkit reads the codec list only once.
        TestMedia.codecs();
    }

    @Test
    public void aBitmapForEachAskedTime() throws Exception {
        Timeline timeline = new Timeline(64, 48);
        // A 900 ms clip gives 27 video samples: 900 * 30 / 1000.
        TimelineClip clip = new TimelineClip(new VideoSource(TestMedia.video(folder.getRoot(), "clip.mp4", 900)));
        clip.setAudioEnabled(true);
        timeline.getRoot().addItem(clip);
        ThumbnailExtractor extractor = new ThumbnailExtractor(timeline);
        List<Integer> times = new CopyOnWriteArrayList<>();
        Map<Integer, Bitmap> bitmaps = new ConcurrentHashMap<>();
        List<Exception> errors = new CopyOnWriteArrayList<>();
        extractor.setListener(new ThumbnailExtractor.ThumbnailListener() {
            public void onThumbnail(int pts, Bitmap bitmap) {
                times.add(pts);
                bitmaps.put(pts, bitmap);
            }

            public void onError(Exception e) {
                errors.add(e);
            }
        });
        // The calls ask for 0, 300 and 600 at 40x30, then 450 at 20x15; the expected order 0, 300,
        // 600, 450 shows results follow the order of the requests, not the order of their times.
        for (int i = 0; i < 3; i++) {
            extractor.extract(300 * i, 40, 30);
        }
        extractor.extract(450, 20, 15);
        until(() -> times.size() == 4 || !errors.isEmpty());
        // Errors are checked first, so a failure message shows the exception instead of a wrong
        // list of times.
        assertEquals(List.of(), errors);
        assertEquals(List.of(0, 300, 600, 450), times);
        assertEquals(40, bitmaps.get(600).getWidth());
        assertEquals(30, bitmaps.get(600).getHeight());
        // 450 came from the only 20x15 request, so the size is taken per call.
        assertEquals(20, bitmaps.get(450).getWidth());
        extractor.release();
    }
}
