/*
 * Checks that RecordingSession's slider levels and lookup-table filter reach the shaders as
 * uniform values. The GLES20 shadow keeps every shader source and hands out uniform locations in
 * request order, so each glUniform1f call can be filed under its uniform's name. The test draws
 * one frame and reads the values back by name. It then changes the settings, draws again and reads
 * them once more. The three collections are static, shared by the shadow and the test, and never
 * cleared, so each name's entry holds the last value set.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * EGL is Robolectric's ShadowEGL14 and GLES20 its shadow; the GPU's part here is only to keep the
 * shader sources and uniform values it is given, so the test sees what each frame is drawn with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSessionDrawTest.RecordingGles.class)
public class RecordingSessionDrawTest {
    /**
     * These are static so the static shadow methods can reach them. Nothing clears them, so they
     * keep growing across both process calls.
     */
    static final List<String> sources = new ArrayList<>();
    static final List<String> uniformNames = new ArrayList<>();
    static final Map<String, Float> uniforms = new HashMap<>();

    @Implements(GLES20.class)
    public static class RecordingGles extends ShadowGLES20 {
        @Implementation
        protected static void glShaderSource(int shader, String source) {
            sources.add(source);
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Every call, including repeats of the same name, gets a fresh location: its 1-based
            // position in uniformNames. Location 0 is never handed out.
            uniformNames.add(name);
            return uniformNames.size();
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            // Subtracting 1 turns the 1-based location back into a list index, so the value is
            // stored under the name that location was issued for.
            uniforms.put(uniformNames.get(location - 1), value);
        }
    }

    @Test
    public void beautyLevelsAndTheLutFilterChangeWhatEachFrameIsDrawnWith() {
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
        GLContext context = new GLContext();
        EGLSurface surface = context.createBufferSurface(720, 1280);
        // A 720x1280 buffer surface is made current before any process call, matching the frame
        // size passed to process.
        context.makeCurrent(surface);
        RecordingSession session = new RecordingSession();
        // slider levels as the record screen passes them
        session.setSmoothing(5);
        session.setWhitening(3);
        session.setRuddiness(0);
        session.setOverlayBitmap(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        session.setFilterIntensity(0.6f);
        int input = 7;
        // The returned id differs from the input 7, so the frame is not handed back untouched.
        assertNotEquals(input, session.process(input, 720, 1280));
        // Levels reach the shader scaled by a tenth: 5 becomes 0.5, 3 becomes 0.3 and 0 stays 0.
        assertEquals(0.5f, uniforms.get("smoothing"), 0f);
        assertEquals(0.3f, uniforms.get("whitening"), 0.0001f);
        assertEquals(0f, uniforms.get("ruddiness"), 0f);
        // the lookup table is bound and mixed in at the chosen intensity
        assertTrue(sources.stream().anyMatch(source -> source.contains("uniform sampler2D inputImageTexture2")));
        assertEquals(1f, uniforms.get("texture2Empty"), 0f);
        // The filter intensity reaches the shader as given, 0.6.
        assertEquals(0.6f, uniforms.get("intensity"), 0f);

        session.setSmoothing(0);
        session.setRuddiness(8);
        session.setFilterIntensity(0f);
        // the next filter pick's table is bound in place of the first
        session.setOverlayBitmap(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        session.process(input, 720, 1280);
        assertEquals(1f, uniforms.get("texture2Empty"), 0f);
        assertEquals(0f, uniforms.get("smoothing"), 0f);
        // Ruddiness 8 arrives as 0.8 and intensity 0 as 0. texture2Empty is still 1 with the
        // second table bound.
        assertEquals(0.8f, uniforms.get("ruddiness"), 0f);
        assertEquals(0f, uniforms.get("intensity"), 0f);
        context.releaseSurface(surface);
        context.release();
    }
}
