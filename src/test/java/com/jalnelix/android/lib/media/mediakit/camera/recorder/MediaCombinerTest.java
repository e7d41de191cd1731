/*
 * Joins recorded segments with MediaCombiner over Robolectric's MediaExtractor and MediaMuxer
 * shadows. Each segment is an empty file registered with the shadow extractor as one AVC track of
 * a given number of zero bytes. The join helper starts the combiner and polls until the listener
 * reports a path or an error. The first join, of two segments, must produce one combine_ file
 * holding all 5000 sample bytes. The second, which includes a missing file, must end in an error
 * and no path.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Robolectric's MediaExtractor (segments as the device reads them) and MediaMuxer stand in; the join is the project's. */
@RunWith(RobolectricTestRunner.class)
public class MediaCombinerTest {
    /**
     * The callbacks append to events and paths, and error holds the latest onError exception. The
     * join helper stops polling on the first path or error.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private Exception error;

    private final CombineRecorder.CombineRecorderListener listener = new CombineRecorder.CombineRecorderListener() {
        public void onStart(CombineRecorder recorder) { events.add("start"); }
        public void onProgress(CombineRecorder recorder, float progress) { events.add("progress"); }
        public void onSuccess(CombineRecorder recorder, long duration, String path) { paths.add(path); }
        public void onError(CombineRecorder recorder, Exception e) { error = e; }
        public void onStop(CombineRecorder recorder) { events.add("stop"); }
    };

    /**
     * Creates the file so that it exists to be opened. It then registers, under the file's path, a
     * one-second 720x1280 AVC track whose sample data is the given number of zero bytes.
     */
    private static String segment(String name, int bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        assertTrue(file.createNewFile());
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[bytes]);
        return file.getPath();
    }

    private void join(MediaCombiner combiner) throws InterruptedException {
        combiner.setListener(listener);
        combiner.start();
        // Polls up to 4000 rounds of 10 ms, about 40 s, idling the main looper so posted listener
        // calls run. It stops at the first path or error and does not fail on its own when time
        // runs out.
        for (int i = 0; i < 4000 && paths.isEmpty() && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void segmentsJoinIntoOneFile() throws Exception {
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
        // the combiner opens each segment's file descriptor: the device reads the file it points at
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                int number = org.robolectric.util.ReflectionHelpers.getField(fd, "fd");
                return java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get("/proc/self/fd/" + number)).toString();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        MediaCombiner combiner = new MediaCombiner();
        combiner.addInputPath(segment("record_1.mp4", 3000));
        combiner.addInputPath(segment("record_2.mp4", 2000));
        // Orientation 90 is passed to the join; the assertions below check only the listener
        // results and the joined file.
        combiner.setOrientation(90);
        join(combiner);
        assertEquals(null, error);
        assertTrue(events.contains("start") && events.contains("progress"));
        File joined = new File(paths.get(0));
        // every sample of both segments is in the joined file (Robolectric's extractor holds one track a segment)
        assertEquals(3000 + 2000, joined.length());
        assertTrue(joined.getName().startsWith("combine_"));

        // a segment that can't be opened fails the join rather than being left out
        paths.clear();
        MediaCombiner broken = new MediaCombiner();
        broken.addInputPath(segment("record_3.mp4", 3000));
        // The second path names a file that was never created, so opening it fails.
        broken.addInputPath(new File(joined.getParentFile(), "gone.mp4").getPath());
        join(broken);
        assertTrue(paths.isEmpty());
        // If the assertion fails, the message shows the error, or null when none arrived.
        assertTrue(String.valueOf(error), error != null);
    }
}
