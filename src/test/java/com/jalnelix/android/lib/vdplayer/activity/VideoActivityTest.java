/*
 * Drives a VDPlayerView from its full-screen button into VideoActivity under Robolectric, then
 * follows that activity through playback, pause, resume and the toolbar back arrow. The started
 * Intent is caught from the first activity and replayed, with a title added, into a new
 * VideoActivity. Robolectric's media player is given a 65-second clip, and the video surface is
 * created by hand. Native graphics mode lets the paused screen be drawn to a PNG.
 */
package com.jalnelix.android.lib.vdplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.view.DefaultFullScreenMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The full-screen button of a player opens VideoActivity, which plays that address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

    @Test
    public void fullScreenButtonOpensVideoActivityPlayingTheSameAddress() throws Exception {
        // Gives every data source a 65,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65_000, 0));
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // The file only needs to exist for its Uri; playback timing comes from the MediaInfo
        // above.
        File file = new File(list.getFilesDir(), "shop_clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        VDPlayerView inline = new VDPlayerView(list);
        list.setContentView(inline);
        inline.setDataSource(Uri.fromFile(file));
        inline.findViewById(R.id.vd_play_img_full_screen).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        // The title extra is added here, so the toolbar title checked later comes from this extra.
        started.putExtra(VideoActivity.VIDEO_TITLE, "Shop clip");

        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, started).setup();
        VideoActivity activity = controller.get();
        VDPlayerView player = activity.findViewById(R.id.vd_play_player_view);
        assertEquals(Uri.fromFile(file), player.getVideoUri());
        assertTrue(player.getMediaPanel() instanceof DefaultFullScreenMediaPanel);
        // Right after setup the player has its data and is set to start, and isPlaying is checked
        // only after the surface exists.
        assertEquals(VDVideoView.PlayStateParams.SET_DATA_WITH_START, player.getState());

        createSurface(player);
        // Five seconds of looper time let the work posted after the surface callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.isPlaying());
        assertEquals("Shop clip", ((Toolbar) activity.findViewById(R.id.vd_play_tbr)).getTitle().toString());

        controller.pause();
        assertTrue(player.isPaused());
        // Lets 400 ms of posted UI work settle before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        screenshot(activity.getWindow().getDecorView(), "video_activity.png");
        controller.resume();
        assertTrue(player.isPlaying());

        Toolbar toolbar = activity.findViewById(R.id.vd_play_tbr);
        // The toolbar's navigation button is an ImageButton child, and clicking it must finish the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue("the back arrow closes the page", activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth first. For each SurfaceView it fires surfaceCreated on every
     * registered callback, then surfaceChanged with format, width and height of 0.
     */
    private static void createSurface(ViewGroup root) {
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

    private static void screenshot(View view, String name) throws Exception {
        // The view must be laid out, since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the result of mkdirs is not checked
        // because the directory may already exist.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
