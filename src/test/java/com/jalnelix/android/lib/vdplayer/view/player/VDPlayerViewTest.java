/*
 * Drives a VDPlayerView through its panel controls as a user would, using the play button, the
 * seek bar and the notice area. After each step it checks labels and states, and it writes PNG
 * screenshots. The media player shadow makes every file a 100 s clip, and an unreadable file is
 * simulated by having the shadow throw for one data source. Fake time moves only through idle,
 * which PlaybackRulesTest shares along with createSurface. Native graphics mode lets view.draw put
 * real pixels into the screenshot bitmap.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * VDPlayerView with its DefaultMediaPanel playing local files through the Android player; the
 * media player shadow stands in for the device's decoder (a 100 s file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VDPlayerViewTest {

    private Activity activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void playsLocalFileAndPanelFollows() throws Exception {
        File video = writeFile("clip.mp4");
        VDPlayerView playerView = show();
        playerView.setDataSource(Uri.fromFile(video));
        createSurface(playerView);
        // With a source and a surface but no start, the view waits at CAN_START.
        assertEquals(VDVideoView.PlayStateParams.CAN_START, playerView.getState());

        View play = playerView.findViewById(R.id.vd_play_img_play);
        // Clicking the play button starts playback, so the view stays at PREPARING until the
        // looper runs.
        play.performClick();
        assertEquals(VDVideoView.PlayStateParams.PREPARING, playerView.getState());
        idle(Duration.ZERO);
        assertTrue(playerView.isPlaying());
        assertTrue("play button shows pause while playing", play.isSelected());
        // The 100000 ms duration shows in mm:ss as 01:40.
        assertEquals("01:40", text(playerView, R.id.vd_play_txt_duration));

        // 30 s of fake playback moves the position to 30000 ms.
        idle(Duration.ofSeconds(30));

        play.performClick();
        assertEquals(VDVideoView.PlayStateParams.PAUSE, playerView.getState());
        assertFalse(play.isSelected());
        assertEquals("00:30", text(playerView, R.id.vd_play_txt_position));
        // 30 s of a 100 s clip gives progress 30, so the bar's value stands for a percent of the
        // duration.
        assertEquals(30, ((SeekBar) playerView.findViewById(R.id.vd_play_seek_bar)).getProgress());
        idle(Duration.ofMillis(300));
        screenshot(playerView, "vdplayer_paused.png");
        // dragging the bar to 60 % seeks to 60 s
        SeekBar bar = playerView.findViewById(R.id.vd_play_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Tracking is started first so setProgress arrives as a user drag; the position label
        // already reads 01:00 before the drag ends.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(60);
        assertEquals("01:00", text(playerView, R.id.vd_play_txt_position));
        // The drag ends, and after idle and a further click, playback goes on from 01:00.
        drag.onStopTrackingTouch(bar);
        idle(Duration.ZERO);
        play.performClick();
        assertTrue(playerView.isPlaying());
        assertEquals("01:00", text(playerView, R.id.vd_play_txt_position));

        // 40 s from 01:00 reaches the 100 s end, so the view completes and the panel shows the END
        // notice with the position at 01:40.
        idle(Duration.ofSeconds(40));
        assertEquals(VDVideoView.PlayStateParams.COMPLETE, playerView.getState());
        assertEquals("END", text(playerView, R.id.vd_play_txt_notify_message));
        assertEquals(View.VISIBLE, playerView.findViewById(R.id.vd_play_ll_notify).getVisibility());
        assertEquals("01:40", text(playerView, R.id.vd_play_txt_position));
        screenshot(playerView, "vdplayer_complete.png");
    }

    @Test
    public void unreadableFileShowsErrorNotice() throws Exception {
        Uri broken = Uri.fromFile(new File(activity.getFilesDir(), "missing.mp4"));
        // The shadow throws this IOException when this exact data source is set, which is how the
        // file is made unreadable.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), broken),
                new IOException("cannot open"));
        VDPlayerView playerView = show();
        playerView.setDataSource(broken);
        createSurface(playerView);

        playerView.start();
        idle(Duration.ZERO);

        // The error sets isHasError and leaves the state at CAN_START; the panel hides the play
        // button and shows the error notice.
        assertTrue(playerView.isHasError());
        assertEquals(VDVideoView.PlayStateParams.CAN_START, playerView.getState());
        assertEquals("视频错误", text(playerView, R.id.vd_play_txt_notify_message));
        assertEquals(View.GONE, playerView.findViewById(R.id.vd_play_img_play).getVisibility());
        screenshot(playerView, "vdplayer_error.png");
    }

    /**
     * Attaches a new player view at 720 x 405 and runs the main looper's pending tasks before
     * returning it.
     */
    private VDPlayerView show() {
        VDPlayerView playerView = new VDPlayerView(activity);
        activity.setContentView(playerView, new ViewGroup.LayoutParams(720, 405));
        idle(Duration.ZERO);
        return playerView;
    }

    /** The device creates the surface once the view is on screen; the shadow needs telling. */
    static void createSurface(ViewGroup root) {
        // Finds the first SurfaceView anywhere under root, calls surfaceCreated on each registered
        // callback, and then emits a surface change with all arguments 0.
        SurfaceView surfaceView = findSurface(root);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 0, 0);
    }

    /**
     * Depth-first search in child order; returns the first SurfaceView it meets, or null when the
     * tree has none.
     */
    private static SurfaceView findSurface(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }
            if (child instanceof ViewGroup) {
                SurfaceView found = findSurface((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private File writeFile(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return file;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * idleFor advances the fake clock and runs the tasks due within that span; the second idle
     * runs anything those tasks posted for the current time.
     */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Renders the laid-out view into an ARGB bitmap of its own size and saves it as PNG under
     * target/screenshots, which mkdirs creates when missing. The view needs a non-zero width and
     * height, since createBitmap rejects zero.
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
