package com.jalnelix.android.lib.media.mediakit.camera.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * EGL is Robolectric's ShadowEGL14 and GLES20 its shadow; the GPU's part here is only to keep the
 * shader sources and uniform values it is given, so the test sees what the filter draws with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeautyFilterTest.RecordingGles.class)
public class BeautyFilterTest {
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
            uniformNames.add(name);
            return uniformNames.size();
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            uniforms.put(uniformNames.get(location - 1), value);
        }
    }

    @Test
    public void beautyLevelsChangeWhatTheFrameIsDrawnWith() {
        GLContext context = new GLContext();
        EGLSurface surface = context.createBufferSurface(720, 1280);
        context.makeCurrent(surface);
        BeautyFilter filter = new BeautyFilter();
        // as RecordingSession drives it for a 720x1280 frame, with slider levels divided by 10
        filter.setWidth(720);
        filter.setHeight(1280);
        filter.setInputWidth(720);
        filter.setInputHeight(1280);
        filter.setSmoothing(5 / 10.0f);
        filter.setWhitening(3 / 10.0f);
        filter.setRuddiness(0 / 10.0f);
        int input = 7;
        int output = filter.render(input);
        assertNotEquals(input, output);
        assertTrue(sources.get(sources.size() - 1).contains("uniform float smoothing"));
        assertEquals(0.5f, uniforms.get("smoothing"), 0f);
        assertEquals(0.3f, uniforms.get("whitening"), 0.0001f);
        assertEquals(0f, uniforms.get("ruddiness"), 0f);

        filter.setSmoothing(0f);
        filter.setRuddiness(0.8f);
        filter.render(input);
        assertEquals(0f, uniforms.get("smoothing"), 0f);
        assertEquals(0.8f, uniforms.get("ruddiness"), 0f);

        // released, it hands the frame on unchanged
        filter.release();
        assertEquals(input, filter.render(input));
        context.releaseSurface(surface);
        context.release();
    }
}
