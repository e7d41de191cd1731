/*
 * Opens MeipaiVideoPlayActivity with a path extra and a title extra, then drives its VideoView
 * through the Robolectric shadow. The prepared callback is fired by hand, a click on the play
 * button pauses, and the completion callback is fired to close the page. The page's elapsed-time
 * label is filled from a Timer thread, so the test waits for it against wall-clock time.
 */
package com.fenvolin.jalbelor.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.fenvolin.jalbelor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The page of one video as the host opens it by class: plays the address, tap pauses, completion closes it. */
@RunWith(RobolectricTestRunner.class)
public class MeipaiVideoPlayActivityTest {

    @Test
    public void playsTheAddressPausesOnTheButtonAndClosesWhenComplete() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeipaiVideoPlayActivity.class)
                .putExtra("video_url", "/tmp/meipai.mp4").putExtra("video_title", "Clip");
        MeipaiVideoPlayActivity page = Robolectric.buildActivity(MeipaiVideoPlayActivity.class, intent).setup().get();
        assertEquals("Clip", page.getTitle().toString());
        ShadowVideoView video = shadowOf((android.widget.VideoView) page.findViewById(R.id.play_video));
        assertEquals("/tmp/meipai.mp4", video.getVideoPath());

        // The shadow never prepares on its own, so the test calls the page's prepared listener
        // itself; START afterwards shows that this listener started playback.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        android.widget.TextView playTime = page.findViewById(R.id.play_time);
        // the page's Timer thread posts the first refresh: wait for it, bounded
        for (long end = System.currentTimeMillis() + 10_000; playTime.length() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("00:00", playTime.getText().toString());

        page.findViewById(R.id.play_btn).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // Passes null as the player argument, so the listener is exercised without one; the page
        // must be finishing and the play button must not end up GONE.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(page.isFinishing());
        assertFalse(page.findViewById(R.id.play_btn).getVisibility() == View.GONE);
    }
}
