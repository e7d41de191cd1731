/*
 * Two PlayerView instances in one vertical layout play local files whose playback is simulated by
 * ShadowMediaPlayer, each reporting 30 000 ms. Every MediaPlayer created is recorded, so the last
 * entry of the list is the player the latest start opened. MediaManager.INSTANCE holds the current
 * view and saved positions keyed by URI. Starting one view pauses the other, and stopping releases
 * its player and saves the position, which a later start seeks to once. The singleton's current
 * view is cleared after each test.
 */
package com.fenvolin.jalbelor.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The ijk generation: PlayerView over IjkVideoView plays local files through the ijk replacement
 * (the platform player, the media player shadow standing in for the decoder: 30 s files);
 * MediaManager keeps one current view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerViewTest {

    /**
     * Appended to by the create listener; a copy-on-write list lets the test read it even if a
     * player is constructed on another thread.
     */
    private final List<MediaPlayer> created = new CopyOnWriteArrayList<>();
    private Activity activity;
    private PlayerView first;
    private PlayerView second;

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 30 000 ms duration and a preparation delay of 0, so
        // preparing completes without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        first = new PlayerView(activity);
        second = new PlayerView(activity);
        // Fixed 320×200 sizes give both views a real layout, which the screenshot needs because a
        // bitmap of zero width or height cannot be created.
        list.addView(first, new LinearLayout.LayoutParams(320, 200));
        list.addView(second, new LinearLayout.LayoutParams(320, 200));
        activity.setContentView(list);
        // Runs the pending layout pass before the data sources are set.
        idle(Duration.ZERO);
        first.setDataSource(Uri.fromFile(video("first.mp4")), null);
        second.setDataSource(Uri.fromFile(video("second.mp4")), null);
        // Robolectric never creates SurfaceView surfaces on its own, so the callbacks are fired by
        // hand for each view.
        createSurface(first);
        createSurface(second);
    }

    @After
    public void tearDown() {
        // The manager is a process-wide singleton; without this reset, a view from one test would
        // remain current in the next.
        MediaManager.INSTANCE.setCurrentPlayerView(null);
    }

    @Test
    public void playsOneViewAtATimeAndReleasesTheStoppedPlayer() throws Exception {
        first.start();
        // Three seconds of looper time let the prepared player start and its position advance.
        idle(Duration.ofSeconds(3));
        assertEquals(IjkVideoView.PlayStateParams.PLAYING, first.getState());
        assertSame(first, MediaManager.INSTANCE.getCurrentPlayerView());
        MediaPlayer firstPlayer = created.get(created.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(firstPlayer).getState());
        screenshot(activity.getWindow().getDecorView(), "ijk_player_views.png");

        second.start();
        // A zero-duration idle only runs what the second start posted; the first view is expected
        // to be paused rather than stopped, so it keeps its player.
        idle(Duration.ZERO);
        assertEquals(IjkVideoView.PlayStateParams.PAUSE, first.getState());
        assertEquals(IjkVideoView.PlayStateParams.PLAYING, second.getState());
        assertSame(second, MediaManager.INSTANCE.getCurrentPlayerView());
        MediaPlayer secondPlayer = created.get(created.size() - 1);

        second.stop();
        assertEquals(IjkVideoView.PlayStateParams.CAN_START, second.getState());
        assertNull(MediaManager.INSTANCE.getCurrentPlayerView());
        // Release happens off the test thread, so this polls up to 100 times at 10 ms, one second
        // in all, before asserting END.
        for (int i = 0; i < 100 && shadowOf(secondPlayer).getState() != ShadowMediaPlayer.State.END; i++) {
            Thread.sleep(10);
        }
        assertEquals("released on the release thread", ShadowMediaPlayer.State.END, shadowOf(secondPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(firstPlayer).getState());
    }

    @Test
    public void aStoppedViewResumesFromItsSavedPositionOnce() throws Exception {
        first.start();
        // After 12 s of looper time the player reports 12 000 ms, and stop is expected to store
        // exactly that under the view's URI.
        idle(Duration.ofSeconds(12));
        first.stop();
        String firstUri = uri(first);
        assertEquals(12_000L, MediaManager.INSTANCE.getVideoPlayPosition(firstUri));

        first.start();
        idle(Duration.ZERO);
        assertEquals(IjkVideoView.PlayStateParams.PLAYING, first.getState());
        MediaPlayer reopened = created.get(created.size() - 1);
        // The raw position of the newly created player shows that the saved 12 000 ms was applied
        // as a seek.
        assertEquals(12_000, shadowOf(reopened).getCurrentPositionRaw());
        assertEquals("the seek made while preparing still plays", ShadowMediaPlayer.State.STARTED, shadowOf(reopened).getState());
        // -1 is what the manager returns once the saved position has been consumed.
        assertEquals("a saved position is used once", -1L, MediaManager.INSTANCE.getVideoPlayPosition(firstUri));
    }

    private static String uri(PlayerView view) {
        // Reads the URI key through the view's panel, cast to IjkMediaPanel, and its player.
        return ((IjkMediaPanel) view.getMediaPanel()).getVideoPlayer().getVideoUri().toString();
    }

    private File video(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is 4096 zero bytes; nothing decodes it, because the media info provider
            // answers for any data source.
            out.write(new byte[4096]);
        }
        return file;
    }

    /**
     * Walks the tree depth-first, so SurfaceViews nested in the player's child groups are reached.
     */
    private static void createSurface(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) child).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                // The zero format, width and height only trigger surfaceChanged; no size is
                // checked.
                holder.emitSurfaceChanged(0, 0, 0);
            } else if (child instanceof ViewGroup) {
                createSurface((ViewGroup) child);
            }
        }
    }

    /**
     * idleFor runs the tasks that fall due while the clock advances; the following idle runs
     * anything those tasks posted for the new current time.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(View view, String name) throws Exception {
        // With native graphics mode, draw renders real pixels; the PNG goes under
        // target/screenshots, which is created if absent.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
