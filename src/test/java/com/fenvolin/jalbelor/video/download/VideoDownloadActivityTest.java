/*
 * Tests the download page opened directly by class with a url extra. A full body is saved through
 * the content resolver into Movies and the page finishes with RESULT_OK, while a 404 finishes it
 * with a toast of the status. Destroying the page while a throttled body streams leaves the
 * partial cache file short of the full size. MockWebServer serves the enqueued responses in order,
 * and a local idleMainUntil pumps the main looper while the download runs on other threads.
 */
package com.fenvolin.jalbelor.video.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The download page as the host opens it by class: the video is downloaded into Movies; a failure shows its message. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadActivityTest {

    private final MockWebServer web = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    @Test
    public void downloadsIntoMoviesAndShowsAFailure() throws Exception {
        // Responses are taken in order: the first page gets 100000 zero bytes and the second gets
        // the 404.
        web.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100000])));
        web.enqueue(new MockResponse().setResponseCode(404));
        Activity page = open(web.url("/clip.mp4").toString());
        idleMainUntil(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The first media-store insert carries the relative path, which must be Movies.
        ContentValues saved = shadowOf(page.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_MOVIES, saved.getAsString(MediaStore.Video.Media.RELATIVE_PATH));

        Activity failed = open(web.url("/gone.mp4").toString());
        idleMainUntil(failed::isFinishing);
        // The toast shows the HTTP status text.
        assertEquals("HTTP 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingThePageStopsTheDownload() throws Exception {
        // At 4096 bytes per 100 ms, the 40000-byte body takes about ten chunks, roughly one
        // second, which leaves time to destroy the page mid-download.
        web.enqueue(new MockResponse().setBody(new Buffer().write(new byte[40000])).throttleBody(4096, 100, TimeUnit.MILLISECONDS));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDownloadActivity.class)
                .putExtra("url", web.url("/slow.mp4").toString());
        ActivityController<VideoDownloadActivity> page = Robolectric.buildActivity(VideoDownloadActivity.class, intent).setup();
        // Waits until the page has created a download_video_ file in its cache, which shows the
        // download has started.
        idleMainUntil(() -> page.get().getCacheDir().list((dir, name) -> name.startsWith("download_video_")).length > 0);
        page.pause().stop().destroy();
        // The sleep lasts longer than the whole throttled body would take, so a file still under
        // 40000 bytes shows the download stopped when the page was destroyed.
        Thread.sleep(1500);
        File file = page.get().getCacheDir().listFiles((dir, name) -> name.startsWith("download_video_"))[0];
        assertTrue(file.length() + " bytes", file.length() < 40000);
    }

    private static Activity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDownloadActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(VideoDownloadActivity.class, intent).setup().get();
    }

    /**
     * Pumps the main looper every 10 ms until the condition holds, failing after 15 seconds;
     * background work advances during the sleeps.
     */
    private static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
