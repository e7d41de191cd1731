/*
 * Runs ScanMultiMediaFragment inside Start.FragmentHost, which receives the fragment's class name
 * and its videoId and faceUrl values as extras. Playback is simulated by ShadowMediaPlayer with a
 * 65 000 ms duration. Input is synthesized as raw touch events while the looper clock is advanced
 * by hand, so long press and tap timing follow the ViewConfiguration timeouts. Storage permission
 * decides whether anything loads, and login state decides whether the vid query succeeds.
 */
package com.fenvolin.jalbelor.video.preview.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.R;
import com.fenvolin.jalbelor.video.player.AutoStopVDPlayerView;
import com.fenvolin.jalbelor.video.player.MediaPanelTest;
import com.fenvolin.jalbelor.video.preview.SaveVideoBottomDialog;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.qualator.framework.HostServices;
import com.qualator.framework.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The page of one video as the host opens it (the fragment in the host's container page, videoId
 * and faceUrl its arguments): the vid's address is queried, the file cached and played; a tap while
 * playing pauses, a tap while paused closes the page; a long press offers the save sheet, whose save
 * puts the file into Movies; a failed query shows the panel's error, whose retry queries again;
 * without storage the page asks for it and loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanMultiMediaFragmentTest extends HostServerTestBase {

    /**
     * Order matters, because the page's permission request is compared element by element with
     * this array.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void load() throws Exception {
        HostServices.load((Application) context);
        // A 65 000 ms clip keeps the few seconds of idling in these tests well within its length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65_000, 0));
    }

    /**
     * The host instantiates the fragment named by its class-name extra; faceUrl is passed empty.
     */
    private Start.FragmentHost open(String videoId) {
        Intent intent = new Intent(context, Start.FragmentHost.class).putExtra("videoId", videoId)
                .putExtra("faceUrl", "").putExtra("fragment", ScanMultiMediaFragment.class.getName());
        return Robolectric.buildActivity(Start.FragmentHost.class, intent).setup().get();
    }

    @Test
    public void aVideoByVidPlaysLongPressSavesItTapPausesThenCloses() throws Exception {
        // Storage is granted before opening, so loading starts during setup.
        shadowOf((Application) context).grantPermissions(STORAGE);
        String vid = upload(videoFile("clip.mp4", 2)).getString("vid");
        Start.FragmentHost page = open(vid);
        AutoStopVDPlayerView player = page.findViewById(R.id.video_player);
        idleMainUntil(() -> player.getVideoUri() != null);
        File cached = new File(player.getVideoUri().getPath());
        assertEquals("video-cache", cached.getParentFile().getName());
        // The player's surfaces are created by hand, then one second of looper time passes before
        // playback is checked.
        MediaPanelTest.createSurface(player);
        idle(1000);
        assertTrue(player.isPlaying());

        touch(player, MotionEvent.ACTION_DOWN);
        // Holding 100 ms past the long-press timeout lets the long press fire before ACTION_UP.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(player, MotionEvent.ACTION_UP);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof SaveVideoBottomDialog && sheet.isShowing());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver gives the first inserted row id 1, so the bytes the page writes to
        // that URI are captured here.
        shadowOf(context.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), written);
        sheet.findViewById(R.id.crm_save_pic).performClick();
        idleMainUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes must equal the cached file exactly.
        assertArrayEquals(Files.readAllBytes(cached.toPath()), written.toByteArray());
        ContentValues saved = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The inserted row must place the file under Movies, and the sheet must close after
        // saving.
        assertEquals(Environment.DIRECTORY_MOVIES, saved.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertFalse(sheet.isShowing());

        // The first tap pauses the player and leaves the page open; a second tap on the paused
        // player finishes the page.
        tap(player);
        assertTrue(player.isPaused());
        assertFalse(page.isFinishing());
        tap(player);
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutStorageItAsksAndAFailedQueryShowsTheErrorWhoseRetryLoads() throws Exception {
        // With no storage granted yet, the page must request both permissions and leave the player
        // without a URI.
        Start.FragmentHost asking = open("any");
        assertArrayEquals(STORAGE, shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        assertNull(((AutoStopVDPlayerView) asking.findViewById(R.id.video_player)).getVideoUri());

        shadowOf((Application) context).grantPermissions(STORAGE);
        String vid = upload(videoFile("clip.mp4", 2)).getString("vid");
        // Logging out makes the vid query fail, which is expected to show the error layout.
        ThorManager.getInstance().getAdapteeManager().getLogin().logout(context, null);
        Start.FragmentHost page = open(vid);
        View error = page.findViewById(R.id.layout_play_error);
        idleMainUntil(() -> error.getVisibility() == View.VISIBLE);
        // Login is restored before the retry, so the second query can succeed.
        ThorManager.getInstance().getAdapteeManager().getLogin().login(context, null);
        error.performClick();
        AutoStopVDPlayerView player = page.findViewById(R.id.video_player);
        idleMainUntil(() -> player.getVideoUri() != null);
    }

    @Test
    public void grantingStorageLoadsTheVideo() throws Exception {
        String vid = upload(videoFile("clip.mp4", 2)).getString("vid");
        Start.FragmentHost asking = open(vid);
        int requestCode = shadowOf(asking).getLastRequestedPermission().requestCode;
        shadowOf((Application) context).grantPermissions(STORAGE);
        // new int[2] holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so both permissions
        // are reported as granted.
        asking.onRequestPermissionsResult(requestCode, STORAGE, new int[STORAGE.length]);
        AutoStopVDPlayerView player = asking.findViewById(R.id.video_player);
        idleMainUntil(() -> player.getVideoUri() != null);
    }

    /**
     * After down and up, waits out the double-tap timeout plus 100 ms, so a gesture handler that
     * waits for a possible second tap can report a single tap.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    private static void touch(View view, int action) {
        // Down time and event time are both now; the point is at the view's horizontal centre, a
        // quarter of its height from the top.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 4f, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
