/*
 * Tests the media panel attached to a VDPlayerView and the full-screen page it opens.
 * Robolectric's media player reports every source as 65000 ms long, and createSurface fires the
 * surface callbacks of the SurfaceViews inside a player before time is advanced with idle. The
 * full-screen intent carries the panel's uuid and position. On completion or back, the full-screen
 * page sends an update broadcast with that uuid, which the test collects and the matching panel
 * applies. A vid the server does not know closes the full-screen page.
 */
package com.fenvolin.jalbelor.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.R;
import com.fenvolin.jalbelor.video.preview.ScanMediaPanelPreview;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The media panel on a VDPlayerView: play, pause, duration, error; its full-screen button opens
 * "VideoFullPlayPage" (FullVideoActivity) through the host's boostbus service, which plays from the
 * same position and, when its play completes, updates the panel of the same uuid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPanelTest extends HostServerTestBase {

    /**
     * Action of the update broadcast, which carries uuid, complete and position extras.
     */
    private static final String UPDATE = "com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE";
    private final List<Intent> updates = new ArrayList<>();
    /**
     * A 4096-byte file of zeros; only the shadow's reported duration matters, not its content.
     */
    private Uri clip;

    @Before
    public void clip() throws Exception {
        // Every data source reports 65000 ms, which the panel shows as 01:05, one minute and five
        // seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65_000, 0));
        File file = new File(context.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        clip = Uri.fromFile(file);
        // Collects update broadcasts so the tests can check their uuid, completion flag and
        // position.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(UPDATE));
    }

    @Test
    public void panelPlaysPausesAndOpensFullScreenWhoseCompletionUpdatesIt() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        VDPlayerView player = new VDPlayerView(page);
        MediaPanel panel = new MediaPanel(page);
        player.setMediaPanel(panel);
        page.setContentView(player);
        player.setDataSource(clip);
        // Play is pressed before any surface exists; the player is playing after createSurface and
        // 2 s of idle time.
        panel.findViewById(R.id.image_play).performClick();
        createSurface(player);
        idle(2000);
        assertTrue(player.isPlaying());
        assertTrue(panel.findViewById(R.id.image_play).isSelected());
        assertEquals("01:05", ((TextView) panel.findViewById(R.id.text_play_duration)).getText().toString());
        panel.findViewById(R.id.image_play).performClick();
        assertTrue(player.isPaused());

        panel.findViewById(R.id.video_full_screen).performClick();
        // The full-screen intent carries the panel's uuid and the position to resume from.
        Intent full = shadowOf(page).getNextStartedActivity();
        assertEquals(FullVideoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(panel.getUuid(), full.getStringExtra("video_uuid"));

        ActivityController<FullVideoActivity> controller = Robolectric.buildActivity(FullVideoActivity.class, full).setup();
        AutoStopVDPlayerView fullPlayer = controller.get().findViewById(R.id.video_full_screen_player);
        assertEquals(clip, fullPlayer.getVideoUri());
        createSurface(fullPlayer);
        idle(1000);
        assertTrue(fullPlayer.isPlaying());
        // Full-screen playback resumes at or after the passed position.
        assertTrue(fullPlayer.getCurrentPosition() >= full.getLongExtra("video_position", -1));
        // Draws the full-screen window to a PNG under target/screenshots using native graphics.
        screenshot(controller.get().getWindow().getDecorView(), "full_video_activity.png");
        // 70 s is past the 65 s duration, so play completes: the page sends a complete update with
        // the panel's uuid and finishes, and the panel shows its completion layout.
        idle(70_000);
        assertFalse(updates.isEmpty());
        assertTrue(updates.get(0).getBooleanExtra("complete", false));
        assertEquals(panel.getUuid(), updates.get(0).getStringExtra("uuid"));
        assertTrue(controller.get().isFinishing());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.layout_play_complete).getVisibility());

        // An error call shows the error layout.
        panel.error("broken", null);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.layout_play_error).getVisibility());
    }

    @Test
    public void updateOfAnotherPanelLeavesThisOneAndBackReportsThePosition() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        VDPlayerView player = new VDPlayerView(page);
        ScanMediaPanelPreview panel = new ScanMediaPanelPreview(page);
        player.setMediaPanel(panel);
        page.setContentView(player);
        player.setDataSource(clip);
        player.start();
        createSurface(player);
        idle(1000);
        panel.findViewById(R.id.image_full).performClick();
        Intent full = shadowOf(page).getNextStartedActivity();
        assertEquals(panel.getUuid(), full.getStringExtra("video_uuid"));

        // Delivered synchronously with another uuid, so this player must not be marked complete.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(
                new Intent(UPDATE).putExtra("uuid", "another").putExtra("complete", true));
        assertFalse(player.isComplete());

        ActivityController<FullVideoActivity> controller = Robolectric.buildActivity(FullVideoActivity.class, full).setup();
        createSurface(controller.get().findViewById(R.id.video_full_screen_player));
        idle(3000);
        updates.clear();
        // Back after 3 s of play sends one update that is not complete, with a position of at
        // least 3000 ms.
        controller.get().onBackPressed();
        idle(100);
        assertEquals(1, updates.size());
        assertFalse(updates.get(0).getBooleanExtra("complete", false));
        assertTrue(updates.get(0).getLongExtra("position", 0) >= 3000);
    }

    @Test
    public void aVidTheServerDoesNotKnowClosesTheFullScreen() throws Exception {
        // Only a vid is passed, and the server does not know it, so the page finishes on its own.
        Intent full = new Intent(context, FullVideoActivity.class).putExtra(FullVideoActivity.VIDEO_VID, "nothing");
        ActivityController<FullVideoActivity> controller = Robolectric.buildActivity(FullVideoActivity.class, full).setup();
        idleMainUntil(() -> controller.get().isFinishing());
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, with no real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Walks the view tree depth-first. For each SurfaceView it calls every registered
     * surfaceCreated callback and then emits a surface change of size 0, which a headless run
     * never triggers on its own.
     */
    public static void createSurface(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) child).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(0, 0, 0);
            } else if (child instanceof ViewGroup) {
                createSurface((ViewGroup) child);
            }
        }
    }

    /**
     * Renders the view at its laid-out size into an ARGB bitmap and writes it as a PNG under
     * target/screenshots, creating the folder if needed; a zero width or height makes createBitmap
     * throw.
     */
    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
