/*
 * Checks the per-thread current-context bookkeeping of EglManager and GLContext, the create and
 * release rules GLComponent follows through its context, and GLContext's shader cache, all on
 * Robolectric's EGL shadow. The first test mirrors the exporter: a decoder manager on the test
 * thread and an encoder manager sharing it on a second thread. The worker's outcome goes back
 * through an AtomicReference, because an assertion thrown on another thread would not fail the
 * test. Each test releases what it made current and then checks that nothing is current on that
 * thread.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EGL is Robolectric's ShadowEGL14 and GLES20 its shadow or no-ops; the context code is the project's. */
@RunWith(RobolectricTestRunner.class)
public class EglManagerTest {

    /**
     * As the exporter joins them: the renderer's manager on its thread, the encoder's manager
     * sharing it on another, an off-screen surface drawn through getInstance() there.
     */
    @Test
    public void managersAreCurrentPerThreadAndReleased() throws Exception {
        // With no shared context; init makes it current on this thread, so getInstance returns it
        // here.
        EglManager decoder = new EglManager(null, false);
        decoder.init();
        assertSame(decoder, EglManager.getInstance());

        // Built on the test thread, but made current only on encodeThread, where it shares the
        // decoder's context.
        EglManager encoder = new EglManager(decoder, true);
        AtomicReference<Object> result = new AtomicReference<>();
        // Any Throwable, AssertionError included, is caught and stored in result rather than lost
        // with the thread.
        Thread encodeThread = new Thread(() -> {
            try {
                // nothing is current on a new thread
                assertThrows(IllegalStateException.class, EglManager::getInstance);
                encoder.makeCurrent();
                EglManager manager = EglManager.getInstance();
                assertSame(encoder, manager);
                // A 32x16 off-screen surface; the attribute list must end with EGL_NONE.
                EGLSurface surface = EGL14.eglCreatePbufferSurface(manager.getDisplay(), manager.getConfig(),
                        new int[]{EGL14.EGL_WIDTH, 32, EGL14.EGL_HEIGHT, 16, EGL14.EGL_NONE}, 0);
                EglManager.checkEglError();
                assertTrue(EGL14.eglMakeCurrent(manager.getDisplay(), surface, surface, manager.getContext()));
                EGL14.eglDestroySurface(manager.getDisplay(), surface);
                // After drawing into its own surface, makeDefaultCurrent restores the manager as
                // this thread's instance, as the next assertion checks.
                manager.makeDefaultCurrent();
                assertSame(encoder, EglManager.getInstance());
                // Released on the thread that made it current; afterwards getInstance throws again
                // here.
                encoder.release();
                assertTrue(encoder.isRelease());
                assertThrows(IllegalStateException.class, EglManager::getInstance);
                result.set("done");
            } catch (Throwable t) {
                result.set(t);
            }
        });
        encodeThread.start();
        // Joining before reading result makes the worker's outcome complete and visible to this
        // thread.
        encodeThread.join();
        // A stored failure is thrown again, so the test fails with the worker's cause.
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        assertEquals("done", result.get());

        // the other thread's work left this thread's manager current
        assertSame(decoder, EglManager.getInstance());
        // Once released, the manager is neither returned by getInstance nor able to be made
        // current again.
        decoder.release();
        assertThrows(IllegalStateException.class, EglManager::getInstance);
        assertThrows(IllegalStateException.class, decoder::makeCurrent);
    }

    @Test
    public void currentContextFollowsTheLastMadeCurrentAndNothingCurrent() {
        GLContext first = new GLContext(null, false);
        // The second context shares the first; making it current replaces the first as this
        // thread's current context.
        GLContext second = new GLContext(first, false);
        first.makeCurrent();
        second.makeCurrent();
        assertSame(second, GLContext.getCurrentGLContext());
        // a plain GLContext is not a manager
        assertThrows(IllegalStateException.class, EglManager::getInstance);
        second.makeNothingCurrent();
        assertThrows(IllegalStateException.class, GLContext::getCurrentGLContext);
        second.release();
        // The sharing context is released before the one it shares.
        first.release();
    }

    /** GLComponent's create/release rules on the context's release listeners. */
    @Test
    public void componentsAreReleasedOnceWithTheirContext() {
        // Holds onCreate and onRelease calls in the order they happen, read back by the final
        // assertion.
        List<String> calls = new ArrayList<>();
        GLContext context = new GLContext(null, false);
        context.makeCurrent();
        Component kept = new Component("kept", calls);
        Component dropped = new Component("dropped", calls);
        Component unused = new Component("unused", calls);
        kept.create();
        // A second create adds no entry: onCreate runs once per component.
        kept.create();
        dropped.create();
        // Released by hand before the context, so its onRelease runs now and not again when the
        // context goes.
        dropped.release();
        // Never created, so release marks it released and invalid without calling onRelease, as
        // calls shows.
        unused.release();
        assertTrue(unused.isRelease());
        assertFalse(unused.isValid());
        assertTrue(kept.isValid());

        // Releasing the context runs onRelease for components still alive, here only kept.
        context.release();
        assertTrue(kept.isRelease());
        // A second release of kept adds no entry to calls.
        kept.release();
        assertEquals(List.of("create kept", "create dropped", "release dropped", "release kept"), calls);
        // released with nothing current on this thread
        assertThrows(IllegalStateException.class, GLContext::getCurrentGLContext);
    }

    @Test
    public void shadersAreCompiledOncePerSourceAndContext() {
        GLContext context = new GLContext(null, false);
        context.makeCurrent();
        String vertex = "attribute vec4 position;\nvoid main() { gl_Position = position; }";
        // Shaders are cached by their source text within the context, so the same text returns the
        // same object and other text a new one.
        GLContext.GLShader shader = context.obtainShaderByCode(vertex);
        assertTrue(shader.isValid());
        assertSame(shader, context.obtainShaderByCode(vertex));
        assertNotSame(shader, context.obtainShaderByCode("void main() { gl_FragColor = vec4(1.0); }"));
        // A missing file or asset yields null rather than an exception.
        assertNull(context.obtainShaderByFile("/nonexistent/shader.glsl"));
        assertNull(context.obtainShaderByAsset("nonexistent.glsl"));

        // a released shader is compiled again
        shader.release();
        GLContext.GLShader again = context.obtainShaderByCode(vertex);
        assertNotSame(shader, again);
        assertTrue(again.isValid());

        context.release();
        // Releasing the context also releases the shaders it cached.
        assertTrue(again.isRelease());
    }

    /**
     * Adds its name to calls on each onCreate and onRelease, so a test can read the order of the
     * callbacks.
     */
    private static class Component extends GLComponent {
        private final String name;
        private final List<String> calls;

        Component(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override
        protected void onCreate() {
            calls.add("create " + name);
        }

        @Override
        protected void onRelease() {
            calls.add("release " + name);
        }
    }
}
