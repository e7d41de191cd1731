/*
 * Draws CameraAspectDrawable over a 720x1600 bitmap at its starting ratio, then animates it to
 * ratio 2 on the main looper and draws again. Each time it reads one pixel just above and one just
 * below the expected bar edge.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The mask's bars: 9:16 at first, then animated to 1:1, the callback at the end of a widening.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAspectDrawableTest {
    @Test
    public void barsFollowTheRatioAnimatedTo() {
        CameraAspectDrawable drawable = new CameraAspectDrawable();
        // For 9:16 at a width of 720, the band is 720 × 16 / 9 = 1280 tall, leaving (1600 − 1280)
        // / 2 = 160 for each bar. For 1:1 the band is 720 tall, leaving (1600 − 720) / 2 = 440.
        drawable.setBounds(0, 0, 720, 1600);
        Bitmap bitmap = Bitmap.createBitmap(720, 1600, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        // 9:16: a 1280 band, bars of 160
        assertEquals(List.of(Color.BLACK, 0), List.of(bitmap.getPixel(10, 150), bitmap.getPixel(10, 170)));

        List<Integer> changed = new ArrayList<>();
        drawable.smoothAspectRatio(2, () -> changed.add(drawable.currentAspectRatio));
        // The animation runs on the main looper. 400 ms of idle time lets it finish and its
        // callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        bitmap.eraseColor(0);
        drawable.draw(new Canvas(bitmap));
        // 1:1: a 720 band, bars of 440
        assertEquals(List.of(Color.BLACK, 0), List.of(bitmap.getPixel(10, 430), bitmap.getPixel(10, 450)));
        // The callback recorded currentAspectRatio as 0, while the field reads 2 once the
        // animation is over.
        assertEquals(List.of(0), changed);
        assertEquals(2, drawable.currentAspectRatio);
    }
}
