/*
 * Plays a generated side-by-side clip through WDDynamicEffectPlayer into a preview texture. The
 * texture-process listener records the size and time of each frame it receives. The run stops
 * after more than ten frames, which is enough to see playback return to time zero. TestMedia sets
 * up the codecs and descriptor file access, and the GpuShadows classes named in @Config take over
 * the surface, extractor, EGL, timing and image-plane calls.
 */
package com.jalnelix.android.lib.media.mediakit;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;

import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A side-by-side effect clip (colour left, alpha right) played in a loop into a preview, whose
 * input is the left half.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (the frame-service codecs read the device's codec list once)
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.codec.util", shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.ImagePlanes.class})
public class WDDynamicEffectPlayerTest {
    // Holds the generated clip for the length of the test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loopsTheLeftHalfIntoThePreview() throws Exception {
        // Both setup calls run before the player is built, so its decoding sees the fake codecs
        // and files.
        TestMedia.codecs();
        TestMedia.filesByDescriptor();
        List<String> sizes = new CopyOnWriteArrayList<>();
        List<Long> times = new CopyOnWriteArrayList<>();
        WDDynamicEffectPlayer player = new WDDynamicEffectPlayer();
        player.setPath(TestMedia.video(folder.getRoot(), "effect.mp4", 300));
        player.addPreview(new SurfaceTexture(false));
        player.setTextureProcessListener(new WDTextureProcessListener() {
            // Returning the same texture id passes the frame on unchanged. The lists are
            // CopyOnWriteArrayList because this callback runs on the player's thread while the
            // test thread reads them.
            public int onInputTextureProcess(int textureId, int width, int height, long frameTimeUs) {
                sizes.add(width + "x" + height);
                times.add(frameTimeUs);
                return textureId;
            }

            public void onTextureDestroyed() {
            }
        });
        player.start();
        // The test waits for more than ten frames, then releases the player before reading the
        // lists.
        until(() -> times.size() > 10);
        player.release();

        // Only one distinct size may appear, so no frame arrives at the clip's full width.
        assertEquals(List.of("32x48"), sizes.stream().distinct().collect(java.util.stream.Collectors.toList()));
        // nine frames, then the first again
        assertEquals(List.of(0L, 33333L, 266666L, 0L, 33333L), List.of(times.get(0), times.get(1), times.get(8), times.get(9), times.get(10)));
    }
}
