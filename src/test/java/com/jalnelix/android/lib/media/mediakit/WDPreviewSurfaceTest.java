/*
 * Draws one texture through WDPreviewSurface into an ImageReader's surface and logs what the
 * texture listener sees at each stage. The input stage is called with the input size after its
 * 90-degree rotation, and the output stage with the output size. The preview's done callback runs
 * next, and release ends with onTextureDestroyed. The whole sequence is compared once, at the end
 * of the test.
 */
package com.jalnelix.android.lib.media.mediakit;

import static com.jalnelix.android.lib.media.mediakit.core.TestMedia.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.ImageReader;

import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSurface;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Size2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A texture drawn through the three stages into a window: the input stage has the rotated input
 * size, the preview stage the output size, and the frame reaches the window before the callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpuShadows.WindowEgl.class, GpuShadows.PresentationTime.class, GpuShadows.ImagePlanes.class})
public class WDPreviewSurfaceTest {
    @Test
    public void drawsARotatedTextureAtTheOutputSize() throws Exception {
        // The reader is 40x30 and holds one image, matching the output size set below. Its surface
        // is the window the preview draws into.
        ImageReader reader = ImageReader.newInstance(40, 30, 1, 1);
        WDPreviewSurface preview = new WDPreviewSurface(GpuSurface.getDefault(), reader.getSurface(), false);
        List<String> stages = new CopyOnWriteArrayList<>();
        preview.setTextureProcessListener(new WDTextureProcessListener() {
            public int onInputTextureProcess(int textureId, int width, int height, long frameTimeUs) {
                stages.add("input " + width + "x" + height + " at " + frameTimeUs);
                return textureId;
            }

            public int onOutputTextureProcess(int textureId, int width, int height, long frameTimeUs) {
                stages.add("output " + width + "x" + height);
                return textureId;
            }

            public void onTextureDestroyed() {
                stages.add("destroyed");
            }
        });
        preview.setInputSize(new Size2(64, 48));
        preview.setOutputSize(new Size2(40, 30));
        // With a 90-degree rotation the input stage gets width and height swapped: 64x48 set here
        // arrives as 48x64 at onInputTextureProcess.
        preview.setInputRotationType(RotationType.ROTATION_TYPE_90);
        // The value 5000 is the frame time, passed on unchanged to the input stage. The callback
        // marks that the frame was drawn, and the test waits for it next.
        preview.previewTexture(GpuSurface.getDefault().newTextureId(), 5000, () -> stages.add("shown"));
        until(() -> stages.contains("shown"));
        // A non-null image shows that the frame actually reached the reader's surface, not just
        // that the callbacks ran.
        assertNotNull(reader.acquireNextImage());
        preview.release();
        // The release is awaited as well, because onTextureDestroyed is expected as the last entry
        // in the list.
        until(() -> stages.contains("destroyed"));
        assertEquals(List.of("input 48x64 at 5000", "output 40x30", "shown", "destroyed"), stages);
    }
}
