/*
 * Exercises VDVideoView's state machine with Robolectric's MediaPlayer shadow, which reports every
 * source as a 100 s clip. Calls made before a surface exists must be kept and applied once the
 * player is prepared. Losing the surface must release the player, and a new surface must wait for
 * start. Starting a second VDPlayerView must pause the first. Surface creation and looper idling
 * come from VDPlayerViewTest, and each MediaPlayer the shadow creates is gathered in created so
 * its shadow can be inspected.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import static com.jalnelix.android.lib.vdplayer.view.player.VDPlayerViewTest.createSurface;
import static com.jalnelix.android.lib.vdplayer.view.player.VDPlayerViewTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The state rules of VDVideoView and the play-unique rule of DefaultPlayLogicController. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * Filled by the shadow's create listener in creation order; index 0 is the first player a test
     * made.
     */
    private final List<MediaPlayer> created = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Every data source reports a 100000 ms duration with no preparation delay, so preparation
        // completes at the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void startSeekAndPauseAskedBeforeTheSurfaceAreAppliedWhenPrepared() throws Exception {
        VDVideoView view = new VDVideoView(activity, VDVideoView.Config.createDefault());
        activity.setContentView(view, new FrameLayout.LayoutParams(320, 180));
        view.setDataSource(Uri.fromFile(video("a.mp4")));
        view.setVolume(1.5f);
        view.start();
        view.seekTo(40_000);
        view.pause();
        // With no surface yet, the view only records start, the 40 s seek and the pause, all
        // folded into one state.
        assertEquals(VDVideoView.PlayStateParams.SET_DATA_WITH_SEEK_PAUSE, view.getState());

        // The surface arrives and preparation begins, still carrying the pending seek and pause.
        createSurface(view);
        assertEquals(VDVideoView.PlayStateParams.PREPARING_SEEK_PAUSE, view.getState());
        // Zero fake time is enough: preparation completes on idle, then the seek and the pause are
        // applied, leaving the position at 40000 ms.
        idle(Duration.ZERO);
        assertEquals(VDVideoView.PlayStateParams.PAUSE, view.getState());
        assertEquals(40_000, view.getCurrentPosition());
        // the volume asked for before there was a player, clamped to 1
        assertEquals(1f, shadowOf(created.get(0)).getLeftVolume(), 0f);

        // Playing for 5 s of fake time moves the position from 40000 to about 45000 ms, within 100
        // ms.
        view.start();
        idle(Duration.ofSeconds(5));
        assertEquals(45_000, view.getCurrentPosition(), 100);
    }

    @Test
    public void losingTheSurfaceReleasesThePlayerAndANewSurfaceWaitsForStart() throws Exception {
        VDVideoView view = new VDVideoView(activity, VDVideoView.Config.createDefault());
        activity.setContentView(view, new FrameLayout.LayoutParams(320, 180));
        view.setDataSource(Uri.fromFile(video("b.mp4")));
        createSurface(view);
        view.start();
        // Here the surface exists before start, so start prepares and plays at once.
        idle(Duration.ofSeconds(2));
        assertTrue(view.isPlaying());

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Destroying the surface keeps the source but releases the player, so the view drops back
        // to SET_DATA and the shadow reports END.
        assertEquals(VDVideoView.PlayStateParams.SET_DATA, view.getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(0)).getState());

        // With a new surface the player is prepared again but playback does not resume: the view
        // waits at CAN_START for another start.
        createSurface(view);
        idle(Duration.ZERO);
        assertEquals(VDVideoView.PlayStateParams.CAN_START, view.getState());
        // Only one MediaPlayer came through the shadow's create listener across both surfaces.
        assertEquals(1, created.size());
    }

    @Test
    public void startingAnotherViewPausesTheOneThatPlays() throws Exception {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        VDPlayerView first = new VDPlayerView(activity);
        VDPlayerView second = new VDPlayerView(activity);
        list.addView(first, new LinearLayout.LayoutParams(320, 180));
        list.addView(second, new LinearLayout.LayoutParams(320, 180));
        activity.setContentView(list);
        first.setDataSource(Uri.fromFile(video("c.mp4")));
        second.setDataSource(Uri.fromFile(video("d.mp4")));
        createSurface(first);
        createSurface(second);

        first.start();
        idle(Duration.ofSeconds(1));
        // Starting the second view while the first plays leaves the first paused.
        second.start();
        idle(Duration.ofSeconds(1));
        assertTrue(second.isPlaying());
        assertEquals(VDVideoView.PlayStateParams.PAUSE, first.getState());

        // Pausing the second view afterwards does not resume the first; it stays at PAUSE.
        second.pause();
        assertFalse(second.isPlaying());
        assertEquals(VDVideoView.PlayStateParams.PAUSE, first.getState());
    }

    /**
     * Writes 4096 zero bytes to the app's files dir; the shadow's media info, not the content,
     * decides what the player sees.
     */
    private File video(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return file;
    }
}
