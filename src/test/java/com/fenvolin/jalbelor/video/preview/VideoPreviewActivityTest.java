/*
 * Starts VideoPreviewActivity against the server set up by HostServerTestBase, either with a
 * VideoContext naming a vid or with a video_url extra. A played file is expected to come from a
 * directory named video-cache and to be non-empty. The save control is visible only when the
 * context allows saving. An unknown vid and a cancelled loading dialog both end with the page
 * finishing, and a save chosen from the list dialog ends with the expected toast.
 */
package com.fenvolin.jalbelor.video.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.R;
import com.fenvolin.jalbelor.video.player.AutoStopVDPlayerView;
import com.fenvolin.jalbelor.video.service.VideoContext;
import com.qualator.framework.HostServices;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The preview as the manager opens it (a video of the user by vid): the address is queried, the
 * file cached and played; saving is offered when the context allows it; an unknown video finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest extends HostServerTestBase {

    @Before
    public void load() throws Exception {
        // Loads host services and grants storage before every test, so the page does not stop at a
        // permission request.
        HostServices.load((Application) context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static final class Opened {
        VideoPreviewActivity page;
    }

    /**
     * Wraps the vid and the save flag in a VideoContext extra and runs the activity through its
     * full setup lifecycle.
     */
    private VideoPreviewActivity open(String vid, boolean saveVideo) {
        VideoContext vContext = new VideoContext();
        vContext.setVid(vid);
        vContext.setSaveVideo(saveVideo);
        Intent intent = new Intent(context, VideoPreviewActivity.class).putExtra("vContext", vContext)
                .putExtra("video_from_type", 2);
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void aVideoByVidIsCachedPlayedAndMayBeSaved() throws Exception {
        // upload answers with a JSON object that holds the new vid.
        String vid = upload(videoFile("clip.mp4", 2)).getString("vid");
        list(0);
        VideoPreviewActivity page = open(vid, true);
        AutoStopVDPlayerView player = page.findViewById(R.id.player);
        // Loading is asynchronous, so the test waits until the player has a URI before it inspects
        // the file.
        idleMainUntil(() -> player.getVideoUri() != null);
        File played = new File(player.getVideoUri().getPath());
        assertEquals("video-cache", played.getParentFile().getName());
        assertTrue(played.length() > 0);
        // Visible because open was given true for saving.
        assertEquals(View.VISIBLE, page.findViewById(R.id.save).getVisibility());
        assertTrue(!page.isFinishing());
    }

    @Test
    public void anUnknownVideoShowsTheErrorAndFinishes() throws Exception {
        VideoPreviewActivity page = open("no-such-video", false);
        idleMainUntil(page::isFinishing);
        // GONE follows from the false save flag given to open.
        assertEquals(View.GONE, page.findViewById(R.id.save).getVisibility());
    }

    @Test
    public void aVideoByAddressIsCachedAndPlayed() throws Exception {
        // Here the address is passed directly, with no VideoContext, and the file must still be
        // cached.
        String url = upload(videoFile("clip.mp4", 2)).getString("url");
        Intent intent = new Intent(context, VideoPreviewActivity.class).putExtra("video_url", url);
        VideoPreviewActivity page = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        AutoStopVDPlayerView player = page.findViewById(R.id.player);
        idleMainUntil(() -> player.getVideoUri() != null);
        assertEquals("video-cache", new File(player.getVideoUri().getPath()).getParentFile().getName());
    }

    @Test
    public void aVideoByAddressIsSavedToTheGallery() throws Exception {
        String url = upload(videoFile("clip.mp4", 2)).getString("url");
        VideoContext vContext = new VideoContext();
        // No vid is set; the context carries only the save flag, while the address comes from
        // video_url.
        vContext.setSaveVideo(true);
        Intent intent = new Intent(context, VideoPreviewActivity.class).putExtra("vContext", vContext)
                .putExtra("video_url", url);
        VideoPreviewActivity page = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        AutoStopVDPlayerView player = page.findViewById(R.id.player);
        idleMainUntil(() -> player.getVideoUri() != null);
        page.findViewById(R.id.save).performClick();
        // Picks the first entry in the list of the alert dialog that the save control opened; the
        // test then waits for the success toast.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idleMainUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancellingTheLoadingFinishes() throws Exception {
        String vid = upload(videoFile("clip.mp4", 2)).getString("vid");
        VideoPreviewActivity page = open(vid, false);
        // Clicks the view_cancel view of the library's loading dialog; the page must be finishing
        // at once, with no idling.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(com.fenvolin.lib.libxy.R.id.view_cancel).performClick();
        assertTrue(page.isFinishing());
    }
}
