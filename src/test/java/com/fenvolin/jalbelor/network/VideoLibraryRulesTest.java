/*
 * Runs the library rules against a server whose space is capped at maxNums = 3. A truncated file
 * fails review, a fourth upload is refused, pages follow newest-first order, and fk.checkVideo
 * depends on the login state. Uploads go through the base upload helper, except the refused one.
 * That one calls the service registered as fileUpload_service directly, so the test can read the
 * code and message its callback reports.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.kdnetworkadapter.IUploadCallback;
import com.fenvolin.jalbelor.network.api.IFileUploadService;
import com.fenvolin.jalbelor.video.center.VMTab;
import com.jalnelix.server.VideoServer;
import com.qualator.framework.Framework;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules uploads and lists rest on: review fails a file it cannot read, space is enforced,
 * pages are cut from the newest on, checkVideo asks for a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryRulesTest extends HostServerTestBase {

    @Override
    protected VideoServer.Settings settings() {
        VideoServer.Settings settings = super.settings();
        // Three videos fill the space; anUploadPastTheSpaceIsRefused relies on this number.
        settings.maxNums = 3;
        return settings;
    }

    @Test
    public void aFileCutShortFailsReviewAndIsListedAsFailed() throws Exception {
        File file = videoFile("cut.mp4", 2);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Dropping the last 10 bytes leaves a file that review cannot read.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 10));

        String vid = upload(file).getString("vid");

        JSONArray failed = list(VMTab.TAB_FAIL.getValue());
        assertEquals(vid, failed.getJSONObject(0).getString("vimgId"));
        // verifyState 2 is the failed state, against 0 for waiting.
        assertEquals(2, failed.getJSONObject(0).getIntValue("verifyState"));
        assertFalse(failed.getJSONObject(0).getBooleanValue("isVerifyOk"));
        assertEquals(0, list(VMTab.TAB_PASS.getValue()).size());
    }

    @Test
    public void anUploadPastTheSpaceIsRefused() throws Exception {
        for (int i = 0; i < 3; i++) {
            upload(videoFile("clip" + i + ".mp4", 1));
        }
        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand back its outcome; null means no callback has run yet.
        String[] error = new String[1];
        ((IFileUploadService) Framework.service("fileUpload_service")).uploadVideo(context, "material",
                videoFile("more.mp4", 1), new HashMap<>(), new IUploadCallback.IUploadVideoCallback() {
                    @Override
                    public void onSuccess(String result) {
                        error[0] = "uploaded";
                    }

                    @Override
                    public void onError(String code, String message) {
                        error[0] = code + " " + message;
                    }
                });
        // Runs the main looper until either callback has set error[0].
        idleMainUntil(() -> error[0] != null);

        // The code and message are joined with one space, and the message is compared with the
        // exact server text.
        assertEquals("403 视频库空间不足", error[0]);
        // The refused upload leaves the count at 3.
        assertEquals(3, nums());
    }

    @Test
    public void pagesAreCutFromTheNewestOn() throws Exception {
        String first = upload(videoFile("a.mp4", 1)).getString("vid");
        // Spaces the uploads apart in time, so their newest-first order cannot tie.
        Thread.sleep(5);
        String second = upload(videoFile("b.mp4", 1)).getString("vid");
        Thread.sleep(5);
        String third = upload(videoFile("c.mp4", 1)).getString("vid");

        JSONArray page0 = page(0);
        JSONArray page1 = page(1);
        // pageSize 2 over three videos: page 0 holds the two newest, third then second, and page 1
        // holds the one left.
        assertEquals(Arrays.asList(third, second), Arrays.asList(
                page0.getJSONObject(0).getString("vimgId"), page0.getJSONObject(1).getString("vimgId")));
        assertEquals(1, page1.size());
        assertEquals(first, page1.getJSONObject(0).getString("vimgId"));
    }

    private static JSONArray page(int page) throws InterruptedException {
        // Version 3.0 nests the videos array under mediaList, while the 1.0 reply used elsewhere
        // has it at the top level.
        return request("media", "media.getMediaListByStatus", "3.0", params("page", page, "pageSize", 2,
                "whichTab", VMTab.TAB_PASS.getValue())).json().getJSONObject("mediaList").getJSONArray("videos");
    }

    @Test
    public void checkVideoPassesASignedInUserOnly() throws Exception {
        // Signed in as set up by the base class, the call answers pass 1.
        assertEquals(1, request("itemappser", "fk.checkVideo", "1.0", new HashMap<>()).json().getIntValue("pass"));

        // After logging out through the login adaptee, the same call answers pass 0 with a
        // non-empty message.
        com.jalnelix.android.lib.protocol.thor.ThorManager.getInstance().getAdapteeManager().getLogin().logout(context, null);
        JSONObject refused = request("itemappser", "fk.checkVideo", "1.0", new HashMap<>()).json();
        assertEquals(0, refused.getIntValue("pass"));
        assertTrue(refused.getString("message").length() > 0);
    }
}
