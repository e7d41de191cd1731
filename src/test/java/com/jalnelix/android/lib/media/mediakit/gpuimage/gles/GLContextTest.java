/*
 * Checks the gpuimage GLContext and the v2 EglBufferSurface on Robolectric's EGL shadow. A default
 * context reports EGL version 2, and a sharing context asking to be recordable and to try GLES 3
 * reports 3. A 64x32 pbuffer surface calls its render callbacks in the order create, render per
 * render call, release. A released context holds EGL_NO_CONTEXT and cannot be made current. A
 * window surface rejects an object that is neither a Surface nor a SurfaceTexture.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.gles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EGLSurfaceRender;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglBufferSurface;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EGL itself is Robolectric's ShadowEGL14; the context and surface code is the project's. */
@RunWith(RobolectricTestRunner.class)
public class GLContextTest {

    @Test
    public void contextAndPbufferSurfaceRenderAndRelease() {
        GLContext context = new GLContext();
        assertNotEquals(EGL14.EGL_NO_CONTEXT, context.getEGLContext());
        assertEquals(2, context.getEGLVersion());

        List<String> calls = new ArrayList<>();
        // Size, context and callbacks are all set before prepare, which creates the pbuffer.
        EglBufferSurface surface = new EglBufferSurface();
        surface.setBufferWidth(64);
        surface.setBufferHeight(32);
        surface.setEglContext(context);
        surface.setEglSurfaceRender(new EGLSurfaceRender() {
            @Override
            public void onSurfaceCreate() {
                calls.add("create");
            }

            @Override
            public void onSurfaceRelease() {
                calls.add("release");
            }

            @Override
            public void onSurfaceRender() {
                calls.add("render");
            }
        });

        // After prepare the surface reports the requested 64x32.
        assertTrue(surface.prepare());
        assertEquals(64, surface.getWidth());
        assertEquals(32, surface.getHeight());
        assertTrue(surface.makeCurrent());
        // Each render call adds one "render" entry, so two calls give two.
        assertTrue(surface.render());
        assertTrue(surface.render());
        // Release adds a single "release" entry, closing the expected sequence.
        surface.release();
        assertEquals(List.of("create", "render", "render", "release"), calls);

        // The context is released after the surface drawn with it.
        context.release();
        assertTrue(context.isRelease());
        assertEquals(EGL14.EGL_NO_CONTEXT, context.getEGLContext());
        // nothing can be made current on a released context
        assertFalse(context.makeCurrent(EGL14.EGL_NO_SURFACE));
    }

    @Test
    public void sharedRecordableContextTriesGles3First() {
        GLContext root = new GLContext();
        // The flags are combined with a bitwise OR.
        GLContext shared = new GLContext(root, GLContext.FLAG_RECORDABLE | GLContext.FLAG_TRY_GLES3);
        assertEquals(3, shared.getEGLVersion());
        assertNotEquals(root.getEGLContext(), shared.getEGLContext());
        // The shared context is released before the root context it shares.
        shared.release();
        root.release();
    }

    @Test(expected = IllegalArgumentException.class)
    public void windowSurfaceNeedsASurfaceOrSurfaceTexture() {
        // A plain Object is neither a Surface nor a SurfaceTexture, so the expected
        // IllegalArgumentException is thrown.
        new GLContext().createWindowSurface(new Object());
    }
}
