/*
 * Checks that a VDVideoView set to the EXO player type can open two kinds of source and that each
 * one reaches the player's error path: a local file of zero bytes, and an HLS playlist served by
 * LocalHttpServer. For each source the test builds a fresh view and attaches an error listener. It
 * then calls setDataSource and start before faking surface creation. Finally it steps
 * Robolectric's main looper until an error is heard.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.lib.vdplayer.widget.EmptyStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The EXO player type: VDVideoView builds an ExoMediaPlayer through ExoPlayerProvider, for a
 * progressive file and for an HLS address. Robolectric has no decoders and the data is no real
 * media, so each one ends in the player's error path.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTypeTest {

    @After
    public void tearDown() {
        // CacheInstance's cache is reached through a static call, so it outlives this test;
        // clearing it keeps cached bytes from leaking into PreloadTest or a later run.
        CacheInstance.clearCache();
    }

    @Test
    public void exoPlayerOpensFileAndHlsAndReportsTheirErrors() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 8192 zero bytes make a file that exists and can be read but holds no media
            // container, so extraction cannot succeed.
            out.write(new byte[8192]);
        }
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The playlist names one 4 s segment by a relative URI; it resolves against the
            // playlist path to /live/seg0.ts, the body registered next.
            String hls = server.url("/live/index.m3u8",
                    "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes());
            server.url("/live/seg0.ts", new byte[4096]);

            for (Uri uri : new Uri[]{Uri.fromFile(file), Uri.parse(hls)}) {
                VDVideoView view = new VDVideoView(activity, VDVideoView.Config.createDefault()
                        .setPlayerType(VDVideoView.PlayerType.EXO_PLAYER));
                activity.setContentView(view, new ViewGroup.LayoutParams(640, 360));
                List<String> seen = new ArrayList<>();
                view.addStateListener(new EmptyStateListener() {
                    @Override
                    public void onError(int what, int extra) {
                        seen.add("error " + what);
                    }
                });
                view.setDataSource(uri);
                // start is asked for before any surface exists; once the surface callback has
                // fired, the view must report PREPARING.
                view.start();
                createSurface(view);
                assertEquals(VDVideoView.PlayStateParams.PREPARING, view.getState());

                // At most 400 rounds, each 20 ms of fake time plus 10 ms of real sleep, about 8 s
                // of fake time in all; the loop stops as soon as the listener has recorded
                // anything.
                for (int i = 0; i < 400 && seen.isEmpty(); i++) {
                    // the fake clock moves only with the main looper; ExoPlayer's thread waits on it
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    // The real sleep gives ExoPlayer's own thread time to act between clock steps.
                    Thread.sleep(10);
                }
                // ExoPlaybackException.TYPE_SOURCE: the data could not be read as media
                assertEquals(uri.toString(), "[error 0]", seen.toString());
                // After the error the view falls back to CAN_START rather than staying in
                // PREPARING.
                assertEquals(VDVideoView.PlayStateParams.CAN_START, view.getState());
            }
            // Shows that the HLS pass really requested the playlist from the server before its
            // error.
            assertTrue(server.requests.toString(), server.requests.contains("/live/index.m3u8"));
        }
    }

    /**
     * Fires surfaceCreated on every callback of each direct SurfaceView child of root. Unlike
     * VDPlayerViewTest's version, it neither searches nested groups nor emits surfaceChanged.
     */
    private static void createSurface(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder =
                        shadowOf((SurfaceView) root.getChildAt(i)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }
}
