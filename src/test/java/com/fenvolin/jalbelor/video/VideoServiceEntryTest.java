/*
 * Tests the plug-in's entry activity and its route services under Robolectric, against the server
 * from the base class. Route services are called through KDRouter.service with a callback that
 * records each result code and Bundle. The entry activity is also built directly with an _service
 * number and a VideoContext, and each test follows the pages it starts through next. The service
 * numbers used here lead to the gallery (1), the recorder (2), the link page (3), a download then
 * the editor (4), or a cancel for anything else. Results return through the router callback or the
 * entry's own result intent, and the upload broadcast drives them.
 */
package com.fenvolin.jalbelor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.center.VideoManagerActivity;
import com.fenvolin.jalbelor.video.hack.HackVideoEditActivity;
import com.fenvolin.jalbelor.video.service.VideoContext;
import com.fenvolin.lib.libxy.XYConfig;
import com.fenvolin.lib.libxy.gallery.XYGalleryActivity;
import com.fenvolin.lib.libxy.gallery.XYGalleryActivityTest;
import com.fenvolin.lib.libxy.gallery.XYGallerySelectActivity;
import com.fenvolin.lib.libxy.preview.XYVideoPreviewActivity;
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity;
import com.fenvolin.lib.libxy.vd.record.VideoRecordActivity;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.fenvolin.util.VideoMediaStore;
import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.qualator.framework.HostServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plug-in's ways in, as the host calls them: the route services through KDRouter's service
 * call, and the entry page opened by its route name, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoServiceEntryTest extends HostServerTestBase {

    /**
     * results and codes grow in step, one entry each per onResult, so index 0 holds the first
     * result.
     */
    private final List<Bundle> results = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private final IRouteResultCallback callback = new IRouteResultCallback() {
        @Override
        public void onResult(RouteIntent intent, int resultCode, Bundle data) {
            codes.add(resultCode);
            results.add(data);
        }

        @Override
        public void onException(RouteIntent intent, Exception e) {
            // A routing exception fails the test at once, rethrown as an AssertionError.
            throw new AssertionError(e);
        }
    };

    @Before
    public void load() throws Exception {
        TestMedia.codecs(); // the device's codecs (the editor's stand-ins), listed before the toolkit reads them
        // Loads the host's services into the application before any route is called.
        HostServices.load((Application) context);
        // All four permissions are granted by default; aMissingStoragePermissionCancels denies one
        // afterwards.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The limits that a route's extras set are global: back to their defaults for the next tests. */
    @After
    public void defaultLimits() {
        // 2000 is in milliseconds, the same unit that turns minSelectTime "5" into 5000.
        XYConfig.selectMinDurationMs = 2000L;
        XYConfig.genGif = 0;
    }

    /** The entry page as the router opens it, with _service and a vContext. */
    private VideoServiceEntry entry(int service, VideoContext vContext) {
        Bundle extras = new Bundle();
        extras.putInt("_service", service);
        extras.putParcelable("vContext", vContext);
        Intent intent = new Intent(context, VideoServiceEntry.class).putExtras(extras);
        // setup() takes the activity through creation and resume, so it has already acted on its
        // extras when it is returned.
        return Robolectric.buildActivity(VideoServiceEntry.class, intent).setup().get();
    }

    private static Intent next(Activity page) {
        // Each call removes the next started intent from the shadow's queue, so a second call
        // gives the one after it, or null.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void routeServiceChecksTheServerSetsTheLimitsAndOpensTheEntryWrappingItsResult() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        // Limits arrive as strings: minSelectTime "5" is read as seconds and becomes 5000 ms, and
        // genGif "1" becomes the int 1.
        extras.putString("minSelectTime", "5");
        extras.putString("genGif", "1");
        extras.putString("vid", "v1");
        extras.putInt("serviceType", 2);
        // The service starts the entry only after its server check, so the started intent is
        // polled for below.
        KDRouter.service("VideoParseService").putExtras(extras).setCallback(callback).action(host, 7);
        Intent[] opened = new Intent[1];
        // The assignment inside the lambda keeps each poll's intent, so the non-null one remains
        // once the wait ends.
        idleMainUntil(() -> (opened[0] = next(host)) != null);
        assertEquals(VideoServiceEntry.class.getName(), opened[0].getComponent().getClassName());
        // VideoParseService opens the entry with service 3, which leads to the link page.
        assertEquals(3, opened[0].getIntExtra("_service", 0));
        VideoContext vContext = opened[0].getParcelableExtra("vContext");
        assertEquals("v1", vContext.getVid());
        assertEquals(5000L, XYConfig.selectMinDurationMs);
        assertEquals(1, XYConfig.genGif);

        // the entry opens the link page with the vContext; the upload broadcast is its result (serviceType 2)
        VideoServiceEntry entry = Robolectric.buildActivity(VideoServiceEntry.class, opened[0]).setup().get();
        Intent link = next(entry);
        assertEquals(HackVideoEditActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("v1", ((VideoContext) link.getParcelableExtra("vContext")).getVid());
        // The upload broadcast completes the flow; with serviceType 2 its data goes back to the
        // callback as result, with status 0.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
                .putExtra("data", "{\"vid\":\"v9\"}"));
        // The entry finishes after handing its result to the router callback, so the checks follow
        // the wait.
        idleMainUntil(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, (int) codes.get(0));
        assertEquals(0, results.get(0).getInt("status"));
        assertEquals("v9", JSONObject.parseObject(results.get(0).getString("result")).getString("vid"));
    }

    /** Job 1 as the program joins it: gallery, pick, editor (the codec stand-ins decode), preview, upload. */
    @Test
    @Config(shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
            GpuShadows.PresentationTime.class, GpuShadows.Fences.class, GpuShadows.ImagePlanes.class})
    public void aPickedEditedAndUploadedVideoIsTheResult() throws Exception {
        File clip = new File(TestMedia.video(context.getCacheDir(), "clip.mp4", 3000));
        File copies = new File(context.getExternalCacheDir(), "video_operate"); // where the gallery copies a pick
        copies.mkdirs();
        // The same clip is also written into video_operate under the name the gallery uses.
        TestMedia.video(copies, "clip.mp4", 3000);
        // Installs the media store helper and adds the clip, so the gallery's list has it as its
        // first child.
        VideoMediaStore.install();
        VideoMediaStore.add(1, clip, 3000, "a");
        VideoContext vContext = new VideoContext();
        // serviceType 2 makes the upload come back as the entry's result; with another type the
        // entry opens the manager instead, as the next test shows.
        vContext.setServiceType(2);
        VideoServiceEntry entry = entry(1, vContext);
        Activity gallery = Robolectric.buildActivity(XYGalleryActivity.class, next(entry)).setup().get();
        // Clicking the first child of the gallery list, then the first child on the select page,
        // leads to the editor.
        XYGalleryActivityTest.list(gallery).getChildAt(0).performClick();
        Activity select = Robolectric.buildActivity(XYGallerySelectActivity.class, next(gallery)).setup().get();
        XYGalleryActivityTest.list(select).getChildAt(0).performClick();
        Intent[] opened = new Intent[1];
        // The editor is started after the pick completes, so the started intent is polled for.
        idleMainUntil(() -> (opened[0] = next(select)) != null);
        Activity editor = Robolectric.buildActivity(VideoEditorActivity.class, opened[0]).setup().get();
        editor.findViewById(com.fenvolin.lib.libxy.R.id.view_done).performClick();
        // After view_done, TestMedia.until waits until the editor has started the preview.
        TestMedia.until(() -> (opened[0] = next(editor)) != null);
        Activity preview = Robolectric.buildActivity(XYVideoPreviewActivity.class, opened[0]).setup().get();
        // button_right on the preview leads to the upload, after which the entry finishes with its
        // result.
        preview.findViewById(com.fenvolin.lib.libxy.R.id.button_right).performClick();
        idleMainUntil(entry::isFinishing);

        // Every page in the chain has finished along with the entry.
        assertTrue(gallery.isFinishing() && select.isFinishing() && editor.isFinishing() && preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        JSONObject data = JSONObject.parseObject(shadowOf(entry).getResultIntent().getStringExtra("data"));
        // The vid of this real upload has 32 characters.
        assertEquals(32, data.getString("vid").length());
        // Exactly one video is stored afterwards.
        assertEquals(1, nums());
    }

    @Test
    public void anUploadForAnotherServiceTypeOpensTheManagerOnTheNewVideo() {
        VideoServiceEntry entry = entry(1, new VideoContext());
        // Consumes the gallery intent, so the next call returns what the broadcast starts.
        next(entry);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
                .putExtra("data", "{\"vid\":\"v9\",\"first_frame\":\"/tmp/f.jpg\"}"));
        // One idle of the main looper delivers the broadcast and runs its handler.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent manager = next(entry);
        assertEquals(VideoManagerActivity.class.getName(), manager.getComponent().getClassName());
        // vid and first_frame from the broadcast data reach the manager as _vid and _coverPath.
        assertEquals("v9", manager.getStringExtra("_vid"));
        assertEquals("/tmp/f.jpg", manager.getStringExtra("_coverPath"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aUserTheServerRefusesSeesTheRulesAndNoPage() throws Exception {
        // Once logged out, the server check refuses the user.
        ThorManager.getInstance().getAdapteeManager().getLogin().logout(context, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KDRouter.service("VideoSelectService").setCallback(callback).action(host, 7);
        // The refusal shows a dialog; no page is started, and the callback gets code 0, the value
        // of Activity.RESULT_CANCELED.
        idleMainUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(next(host));
        assertEquals(List.of(0), codes);
    }

    @Test
    public void galleryRecorderAndOtherServices() {
        assertEquals(XYGalleryActivity.class.getName(), next(entry(1, new VideoContext())).getComponent().getClassName());
        assertEquals(VideoRecordActivity.class.getName(), next(entry(2, new VideoContext())).getComponent().getClassName());
        // 9 has no page: the entry finishes at once, sets RESULT_CANCELED and starts nothing.
        VideoServiceEntry other = entry(9, new VideoContext());
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertNull(next(other));
    }

    @Test
    public void aMissingStoragePermissionCancels() {
        // Only write storage is denied; the other grants from load remain.
        shadowOf((Application) context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoServiceEntry entry = entry(1, new VideoContext());
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
    }

    @Test
    public void editDownloadsTheVideoOfAVidIntoTheCacheAndOpensTheEditor() throws Exception {
        // The video is stored on the server, so its file can be downloaded by vid.
        String vid = upload(videoFile("a.mp4", 1)).getString("vid");
        VideoContext vContext = new VideoContext();
        vContext.setVid(vid);
        VideoServiceEntry entry = entry(4, vContext);
        Intent[] opened = new Intent[1];
        // The download comes before the editor opens, so the started intent is polled for.
        idleMainUntil(() -> (opened[0] = next(entry)) != null);
        assertEquals(VideoEditorActivity.class.getName(), opened[0].getComponent().getClassName());
        // The path the editor receives points at a non-empty downloaded file.
        assertTrue(new File(opened[0].getStringExtra("key_video_editor_path")).length() > 0);
    }

    @Test
    public void cancellingTheDownloadFinishesWithoutTheEditor() throws Exception {
        String vid = upload(videoFile("a.mp4", 1)).getString("vid");
        // the server sends the video's first bytes, then stalls until the test ends
        java.util.concurrent.CountDownLatch end = new java.util.concurrent.CountDownLatch(1);
        ((com.jalnelix.server.ThorServer) org.robolectric.util.ReflectionHelpers.getField(server, "server"))
                .registerPlain("/files/" + vid + ".mp4", exchange -> {
                    // Announces 1 << 20 (1048576) bytes but writes only 8192, so the client keeps
                    // waiting for the rest.
                    exchange.sendResponseHeaders(200, 1 << 20);
                    exchange.getResponseBody().write(new byte[8192]);
                    // Flushing sends the first bytes out, so the download has started before the
                    // cancel.
                    exchange.getResponseBody().flush();
                    try {
                        // The handler thread blocks here until the test counts end down after the
                        // entry has finished.
                        end.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception cleared.
                        Thread.currentThread().interrupt();
                    }
                });
        VideoContext vContext = new VideoContext();
        vContext.setVid(vid);
        VideoServiceEntry entry = entry(4, vContext);
        android.view.View[] cancel = new android.view.View[1];
        // Waits until a dialog exists and its view_cancel is visible; the assignment keeps that
        // view for the click.
        idleMainUntil(() -> ShadowDialog.getLatestDialog() != null && (cancel[0] = ShadowDialog.getLatestDialog()
                .findViewById(com.fenvolin.lib.libxy.R.id.view_cancel)).getVisibility() == android.view.View.VISIBLE);
        cancel[0].performClick();
        idleMainUntil(entry::isFinishing);
        // Releasing the latch lets the blocked handler return.
        end.countDown();
        // The toast text is compared with the exact expected string.
        assertEquals("已取消", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(next(entry));
    }

    @Test
    public void editOfAnUnknownVidFinishes() throws Exception {
        VideoContext vContext = new VideoContext();
        vContext.setVid("nothing");
        VideoServiceEntry entry = entry(4, vContext);
        // An unknown vid makes the entry finish without starting the editor.
        idleMainUntil(entry::isFinishing);
        assertNull(next(entry));
    }
}
