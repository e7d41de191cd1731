/*
 * Runs VideoPreviewActivity against the local server of HostServerTestBase, from which context,
 * server, videoFile and idleMainUntil are inherited. Before each test, load starts the host
 * services, signs the user in, sets the gallery's scope and gives the shadows a 3000 ms duration
 * and a first frame for the picked file. One test taps upload and checks the returned data, the
 * cached copy and the bytes stored on the server. The other removes the network and expects a
 * toast and no finish.
 */
package com.fenvolin.videolib.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.videolib.R;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.cache.LocalFileCacheUtil;
import com.qualator.framework.HostServices;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The older preview as the gallery opens it, with the host's services started (the upload
 * setting and delegate): upload copies the video to the save folder, sends it whole to the server
 * replacement, remembers vid → path and returns RESULT_OK with the upload data (its cover and the
 * gallery's scope among them).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest extends HostServerTestBase {

    private File video;

    @Before
    public void load() throws Exception {
        // Starts the host's services first, since the upload uses its setting and delegate.
        HostServices.load((Application) context);
        // the host's signed-in user, whom another test may have signed out
        com.jalnelix.android.lib.wdaccount.export.ACHelper.getACRouter(context).routeToLoginHome();
        video = videoFile("pick.mp4", 3);
        // the scope that the gallery was opened with
        VHelper.initConfig(new Intent().putExtra("scope", "material"));
        // MediaInfo(3000, 0) gives the player a 3000 ms duration, which the upload data reports as
        // "3".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the platform's first frame: the shadow reads it at time 1
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(context, Uri.fromFile(video)), 1,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    private VideoPreviewActivity open() {
        // The same extras the gallery sends for a pick.
        Intent intent = new Intent(context, VideoPreviewActivity.class).putExtra("video_path", video.getPath())
                .putExtra("video_from", "gallery_select");
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void uploadSendsTheVideoAndReturnsItsData() throws Exception {
        VideoPreviewActivity page = open();
        page.findViewById(R.id.upload).performClick();
        // The upload finishes asynchronously, so the main looper is idled until the page finishes.
        idleMainUntil(page::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(VHelper.UPLOAD_ACTION, result.getAction());
        JSONObject data = new JSONObject(result.getStringExtra("data"));
        String vid = data.getString("vid");
        assertEquals("local_user", data.getString("uid"));
        assertEquals("3", data.getString("duration"));
        assertEquals(String.valueOf(video.length()), data.getString("size"));
        assertNotNull(data.optString("first_frame", null));
        assertEquals("material", data.getString("scope"));
        // The cover is fetched from the returned url and must be 320x240.
        BufferedImage cover = ImageIO.read(new URL(data.getString("cover_url")));
        assertEquals(320, cover.getWidth());
        assertEquals(240, cover.getHeight());
        // The cache maps the vid to a copy that keeps the file name but lives at another path.
        String copy = LocalFileCacheUtil.getInstance(context).getFilePath(vid);
        assertEquals(video.getName(), new File(copy).getName());
        assertFalse(copy.equals(video.getPath()));
        // The server holds the whole video under its vid, with the same bytes as the local file.
        try (InputStream stored = new URL(server.address() + "/files/" + vid + ".mp4").openStream()) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), stored.readAllBytes());
        }
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        // With no active network the upload stops at a toast, and the page stays open.
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        VideoPreviewActivity page = open();
        page.findViewById(R.id.upload).performClick();
        assertEquals("网络似乎存在问题，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }
}
