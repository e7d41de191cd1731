/*
 * Checks that the video cache loader downloads a video listed by the test server into a directory
 * named video-cache, reporting progress before the file. It also checks that a second load of the
 * same address answers at once from the cache. One listener appends every callback to a single
 * list, so the assertions read the order of events from that list.
 */
package com.fenvolin.jalbelor.video.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvolin.jalbelor.network.HostServerTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preview's cache of the user's videos: the file at the server's address is downloaded into
 * the cache with its progress, and the next load finds it there without downloading.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheLoaderTest extends HostServerTestBase {

    /**
     * Every callback appends here in arrival order: Integer progress values, the File on success,
     * the string "cancel", or the exception.
     */
    private final List<Object> heard = new ArrayList<>();

    private final CacheListener listener = new CacheListener() {
        @Override
        public void onSuccess(File file, String url) {
            heard.add(file);
        }

        @Override
        public void onProgress(int process) {
            heard.add(process);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }

        @Override
        public void onError(Exception e) {
            heard.add(e);
        }
    };

    @Test
    public void downloadsOnceThenServesTheCachedFile() throws Exception {
        File video = videoFile("clip.mp4", 2);
        upload(video);
        String url = list(0).getJSONObject(0).getString("videoUrl");

        VideoCacheLoader.INSTANCE.load(url, listener);
        // The download finishes off the main thread, so the looper is pumped until the last
        // recorded event is a File, which only onSuccess adds.
        idleMainUntil(() -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof File);
        File cached = (File) heard.get(heard.size() - 1);
        assertEquals("video-cache", cached.getParentFile().getName());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(cached.toPath()));
        // The first event must be a non-negative progress value, which shows progress is reported
        // before success.
        assertTrue(heard.toString(), heard.get(0) instanceof Integer && (Integer) heard.get(0) >= 0);

        heard.clear();
        // No idling follows this load, so a single event equal to the earlier file means onSuccess
        // ran within the call and nothing was downloaded.
        VideoCacheLoader.INSTANCE.load(url, listener);
        assertEquals(1, heard.size());
        assertEquals(cached, heard.get(0));
    }
}
