/*
 * Follows one upload through a review slowed to REVIEW_MS. Right after upload it is listed in the
 * waiting tab; after the delay it is listed in the passed tab with duration fields and a cover URL
 * that serves a JPEG. settings() is overridden so the server is built with that delay, and the
 * test sleeps for the same span before reading the passed tab.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.video.center.VMTab;
import com.jalnelix.server.VideoServer;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Job 2: an uploaded video is stored with its cover, gets a vid, enters review, and is listed in
 * the passed tab once reviewed; the space count includes it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadReviewTest extends HostServerTestBase {

    /**
     * Long enough that the list call made right after upload still finds the video waiting; the
     * sleep below waits exactly this long.
     */
    private static final long REVIEW_MS = 3000;

    @Override
    protected VideoServer.Settings settings() {
        // Starts from the base settings and changes only reviewDelayMs.
        VideoServer.Settings settings = super.settings();
        settings.reviewDelayMs = REVIEW_MS;
        return settings;
    }

    @Test
    public void anUploadEntersReviewAndIsListedAsPassedAfterIt() throws Exception {
        File file = videoFile("clip.mp4", 2);
        // Registers an 8x8 bitmap as the frame at time 0 for this file path in Robolectric's
        // retriever shadow, so a cover can be taken from the file.
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        JSONObject uploaded = upload(file);
        String vid = uploaded.getString("vid");

        JSONArray waiting = list(VMTab.TAB_WAIT.getValue());
        assertEquals(1, waiting.size());
        assertEquals(vid, waiting.getJSONObject(0).getString("vimgId"));
        // verifyState 0 is the waiting state; the failed-review test expects 2.
        assertEquals(0, waiting.getJSONObject(0).getIntValue("verifyState"));
        // The listed size is the local file's length in bytes.
        assertEquals(file.length(), waiting.getJSONObject(0).getLongValue("size"));
        assertEquals(1, nums());

        // Sleeping exactly REVIEW_MS assumes review has ended by then.
        Thread.sleep(REVIEW_MS);
        JSONArray passed = request("media", "media.getMediaListByStatus", "1.0",
                params("page", 0, "pageSize", 20, "whichTab", VMTab.TAB_PASS.getValue())).json().getJSONArray("videos");
        assertEquals(vid, passed.getJSONObject(0).getString("vimgId"));
        assertTrue(passed.getJSONObject(0).getBooleanValue("isVerifyOk"));
        // 2 matches the length passed to videoFile, and formatDuration renders it as
        // minutes:seconds, 0:02.
        assertEquals(2, passed.getJSONObject(0).getIntValue("duration"));
        assertEquals("0:02", passed.getJSONObject(0).getString("formatDuration"));
        assertEquals(0, list(VMTab.TAB_WAIT.getValue()).size());
        // Review does not change the count.
        assertEquals(1, nums());

        // the cover the upload service took from the first frame is kept and served
        try (Response cover = new OkHttpClient().newCall(new Request.Builder()
                .url(passed.getJSONObject(0).getString("coverUrl")).build()).execute()) {
            assertEquals(200, cover.code());
            assertEquals("image/jpeg", cover.header("Content-Type"));
            assertFalse(cover.body().bytes().length == 0);
        }
    }
}
