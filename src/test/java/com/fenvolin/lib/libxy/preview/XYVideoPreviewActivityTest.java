/*
 * Tests the preview page on top of HostServerTestBase, which provides context, videoFile,
 * idleMainUntil, and the server-side reads nums and list. load sets up host services, a clip and a
 * cover path, and registers one receiver for both the upload and cancel broadcasts. open starts
 * the page with a video path, cover path, duration and from_edit_page flag. The tests cover a full
 * upload, a cancelled upload followed by back, and how VideoInitSyncCallback treats a reply
 * without success.
 */
package com.fenvolin.lib.libxy.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.init.VideoInitSyncCallback;
import com.fenvolin.lib.libxy.R;
import com.fenvolin.lib.libxy.XYLibrary;
import com.qualator.framework.HostServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview as the editor opens it, with the plug-in loaded by its start-up class: the right
 * button uploads through XYLibrary.factory (the host's upload service) and the handler (the sync
 * with the server), then the result goes out as XY_UPLOAD_BROADCAST and RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class XYVideoPreviewActivityTest extends HostServerTestBase {

    private final List<Intent> heard = new ArrayList<>();
    private File video;
    private File cover;

    @Before
    public void load() throws Exception {
        // Host services are loaded before any page opens, since the right button's upload goes
        // through them.
        HostServices.load((Application) context);
        video = videoFile("clip.mp4", 3);
        // The cover is only a path and is never written here. The result echoes it back as
        // first_frame.
        cover = new File(context.getCacheDir(), "clip.jpg");
        IntentFilter filter = new IntentFilter("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST");
        // Both actions feed one list, so each test can check that exactly the expected broadcast
        // arrived.
        filter.addAction("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private ActivityController<XYVideoPreviewActivity> open() {
        Intent intent = new Intent(context, XYVideoPreviewActivity.class)
                .putExtra("video_path", video.getPath()).putExtra("cover_path", cover.getPath())
                .putExtra("duration", 2500L).putExtra("from_edit_page", true);
        return Robolectric.buildActivity(XYVideoPreviewActivity.class, intent).setup();
    }

    @Test
    public void uploadSendsVidAndFirstFrame() throws Exception {
        XYVideoPreviewActivity page = open().get();
        page.findViewById(R.id.button_right).performClick();
        // The page finishing marks the end of the upload and the sync.
        idleMainUntil(page::isFinishing);

        assertEquals(1, heard.size());
        JSONObject data = JSONObject.parseObject(heard.get(0).getStringExtra("data"));
        assertEquals(cover.getPath(), data.getString("first_frame"));
        // duration comes back as the string "3", not the 2500 passed in the extras.
        assertEquals("3", data.getString("duration"));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The vid in the broadcast equals the vimgId of the first record the server received,
        // which ties the sync to this upload.
        assertEquals(data.getString("vid"), list(0).getJSONObject(0).getString("vimgId"));
    }

    @Test
    public void cancelDropsTheUploadAndBackSendsCancel() throws Exception {
        XYVideoPreviewActivity page = open().get();
        page.findViewById(R.id.button_right).performClick();
        // Cancel on the progress dialog is clicked right after the upload starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_cancel).performClick();
        // Waits until the server has counted one request. nums can throw InterruptedException,
        // which the lambda must wrap.
        idleMainUntil(() -> {
            try {
                return nums() == 1;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The pause and drain give a late result time to surface. None may arrive, and the page
        // must stay open.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.isEmpty());
        assertFalse(page.isFinishing());

        // Back after the cancel is what sends XY_CANCEL_BROADCAST.
        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST", heard.get(0).getAction());
    }

    @Test
    public void aSyncTheServerDoesNotConfirmIsAnError() {
        List<String> told = new ArrayList<>();
        new VideoInitSyncCallback(new XYLibrary.Callback2() {
            public void onSuccess() { told.add("success"); }
            public void onError(int code, Throwable error) { told.add("error " + code); }
        }).onSuccess("{\"success\":false}");
        assertEquals(List.of("error -1"), told);
    }
}
