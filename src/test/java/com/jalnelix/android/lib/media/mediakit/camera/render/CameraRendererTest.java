/*
 * Runs one CameraRenderer through its whole render-thread lifecycle. It checks that a camera frame
 * passes through the listener's processing hook before it is reported as rendered, and that
 * stopping the thread calls the listener's release. The render thread makes the listener calls
 * while the test thread polls the recorded calls.
 */
package com.jalnelix.android.lib.media.mediakit.camera.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EGL is Robolectric's ShadowEGL14 and GLES20 its shadow; the render thread and its frame path are the project's. */
@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest {

    @Test
    public void eachCameraFrameIsProcessedDrawnAndHandedOn() throws Exception {
        // Copy-on-write lists, because the render thread appends to them while the test thread
        // reads their size and elements.
        List<String> calls = new CopyOnWriteArrayList<>();
        List<EGLContext> contexts = new CopyOnWriteArrayList<>();
        CameraRenderer renderer = new CameraRenderer();
        renderer.setRenderListener(new CameraRenderer.RenderListener() {
            public void onEglContextReady(EGLContext context) { contexts.add(context); }
            public int onProcessFrame(int textureId, int width, int height) {
                calls.add("process " + width + "x" + height);
                // This returned id should be the texture that onFrameRendered receives; the
                // "rendered 42" assertion below checks exactly that.
                return 42;
            }
            public void onFrameRendered(int textureId, long timestamp) { calls.add("rendered " + textureId); }
            public void onRelease() { calls.add("release"); }
        });
        renderer.startRenderThread();
        // the preview's window, then the camera's detached texture
        renderer.onSurfaceCreated(new Surface(new SurfaceTexture(0)));
        renderer.onSurfaceChanged(1080, 1920);
        renderer.onInputSizeChanged(720, 1280);
        SurfaceTexture camera = new SurfaceTexture(0);
        camera.detachFromGLContext();
        renderer.setSurfaceTexture(camera);
        // Re-requests a render every 10 ms, for up to about 20 seconds. The loop stops as soon as
        // both the process call and the rendered call are recorded.
        for (int i = 0; i < 2000 && calls.size() < 2; i++) {
            renderer.requestRender();
            Thread.sleep(10);
        }
        // get(0) throws if onEglContextReady never ran, so this also checks that the callback
        // fired.
        assertNotNull(contexts.get(0));
        // the processed texture (beauty, filter) is what the recorder receives
        assertEquals("process 720x1280", calls.get(0));
        assertEquals("rendered 42", calls.get(1));

        renderer.stopRenderThread();
        // Waits at most 2 seconds for the thread to end, so a thread that hangs still lets the
        // release assertion run and fail.
        renderer.join(2000);
        assertTrue(calls.contains("release"));
    }
}
