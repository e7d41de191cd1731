/*
 * Checks the upload SDK's asynchronous video query against the server. A stored vid yields a URL
 * that serves the file's exact bytes, an unknown vid yields an UploadException with code 404, and
 * a Range request yields a 206 partial body. query turns the callback API into a blocking call by
 * running the main looper until onFinish, then returns either the UploadResult or the exception
 * for the caller to cast.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalnelix.android.lib.protocol.upload.UploadException;
import com.jalnelix.android.lib.protocol.upload.UploadResult;
import com.jalnelix.android.lib.protocol.upload.WDUpload;
import com.jalnelix.android.lib.protocol.upload.WDUploadQueryCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: the upload SDK's query gives a stored video's address, and the file downloads from it.
 */
@RunWith(RobolectricTestRunner.class)
public class WDUploadQueryTest extends HostServerTestBase {

    /**
     * One client per test instance, used for the download requests.
     */
    private final OkHttpClient http = new OkHttpClient();

    private Object query(String vid) throws InterruptedException {
        // outcome receives whichever of onSuccess or onError runs; finished is tracked apart, so
        // if neither fires the wait still ends and null is returned.
        Object[] outcome = new Object[1];
        boolean[] finished = new boolean[1];
        WDUpload.getInstance().queryVideoAsync(context, "material", vid, new WDUploadQueryCallback() {
            @Override
            public void onSuccess(UploadResult result) {
                outcome[0] = result;
            }

            @Override
            public void onError(UploadException e) {
                outcome[0] = e;
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        // Waiting on onFinish rather than on outcome means the result is read only after the SDK
        // has finished the whole query.
        idleMainUntil(() -> finished[0]);
        return outcome[0];
    }

    @Test
    public void theQueriedAddressServesTheStoredFile() throws Exception {
        File file = videoFile("clip.mp4", 3);
        String vid = upload(file).getString("vid");

        // The cast fails with ClassCastException if the query reported an error instead.
        UploadResult result = (UploadResult) query(vid);

        try (Response response = http.newCall(new Request.Builder().url(result.getVideoUrl()).build()).execute()) {
            assertEquals(200, response.code());
            assertEquals("video/mp4", response.header("Content-Type"));
            // The downloaded body is compared byte for byte with the uploaded file.
            assertArrayEquals(Files.readAllBytes(file.toPath()), response.body().bytes());
        }
    }

    @Test
    public void anUnknownVidIsAnError() throws Exception {
        UploadException error = (UploadException) query("no-such-vid");
        // The cast fails with ClassCastException if the query succeeded instead.
        assertEquals(404, error.getCode());
    }

    @Test
    public void aRangeOfTheFileIsServedAsAskedForPlayers() throws Exception {
        File file = videoFile("clip.mp4", 3);
        String url = ((UploadResult) query(upload(file).getString("vid"))).getVideoUrl();
        byte[] bytes = Files.readAllBytes(file.toPath());

        // bytes=8-15 is inclusive at both ends: 8 bytes, offsets 8 through 15.
        try (Response response = http.newCall(new Request.Builder().url(url).header("Range", "bytes=8-15").build()).execute()) {
            assertEquals(206, response.code());
            // The Content-Range header gives the served span and the full length, bytes 8-15/N for
            // a file of N bytes.
            assertEquals("bytes 8-15/" + bytes.length, response.header("Content-Range"));
            // copyOfRange's end is exclusive, so 16 selects offsets 8 through 15, matching the
            // inclusive range.
            assertArrayEquals(Arrays.copyOfRange(bytes, 8, 16), response.body().bytes());
        }
    }
}
