/*
 * Wraps an EGL window surface over a Surface or SurfaceTexture so that frames drawn with the
 * shared EglManager context can be presented on it. Instances come from create, which goes through
 * EglManager. The constructor only validates the target and configures a TextureDrawer; the EGL
 * surface itself is made in createWindowSurface. drawFrame makes this surface current, clears it,
 * lets the given GlFilter draw, stamps the stored presentation time, swaps, and hands the context
 * back to EglManager's default surface. releaseSurface frees the drawer and destroys the EGL
 * surface.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

/**
 * 封装EGLSurface的类，通过EglManager创建
 */

public class EglOutputSurface extends RenderTarget {

    /**
     * Null until createWindowSurface runs. getWidth, getHeight, drawFrame and releaseSurface all
     * pass it to EGL.
     */
    private EGLSurface eglSurface;

    /**
     * Nanosecond timestamp attached to each frame drawFrame swaps. It is never reset between
     * frames, so a frame reuses the last value set.
     */
    private long presentationTimeNanos;

    /**
     * Held as Object because it may be an android.view.Surface or a SurfaceTexture. checkSurface
     * tests those two kinds and lets any other non-null object through to EGL.
     */
    private final Object surface;

    /**
     * TextureDrawer set to FIT_XY with the edge-smoothing shaders below. It is configured in the
     * constructor and released in releaseSurface.
     */
    private final TextureDrawer filter;

    /**
     * Throws before any GL setup if the surface is null, invalid or released.
     */
    EglOutputSurface(Object surface) {
        this.surface = surface;
        checkSurface(this.surface);
        filter = new TextureDrawer();
        filter.setScaleType(ScaleType.FIT_XY);
        // The vertex shader passes the position through. From the iResolution uniform it computes
        // the texture coordinates one pixel away on each diagonal, plus the centre. For example,
        // at 1920x1080, inversevp is (1/1920, 1/1080), so v_rgbNE lies one texel right and one
        // texel up.
        filter.setVertexFileKey("precision highp float;\n" +
                "\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform vec2 iResolution;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 v_rgbNW;\n" +
                "varying vec2 v_rgbNE;\n" +
                "varying vec2 v_rgbSW;\n" +
                "varying vec2 v_rgbSE;\n" +
                "varying vec2 v_rgbM;\n" +
                "varying vec2 inversevp;\n" +
                "\n" +
                "\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    inversevp = 1.0 / iResolution;\n" +
                "    vec2 fragCoord = textureCoordinate * iResolution;\n" +
                "    v_rgbNW = (fragCoord + vec2(-1.0, -1.0)) * inversevp;\n" +
                "    v_rgbNE = (fragCoord + vec2(1.0, -1.0)) * inversevp;\n" +
                "    v_rgbSW = (fragCoord + vec2(-1.0, 1.0)) * inversevp;\n" +
                "    v_rgbSE = (fragCoord + vec2(1.0, 1.0)) * inversevp;\n" +
                "    v_rgbM = vec2(fragCoord * inversevp);\n" +
                "}");
        // The fragment shader takes the luma of the four diagonal neighbours and the centre and
        // derives an edge direction from their differences. It clamps that step to FXAA_SPAN_MAX
        // pixels and blends samples along it. If the wider four-sample blend falls outside the
        // neighbourhood's luma range, it keeps the narrower two-sample blend instead.
        filter.setFragmentFileKey("precision highp float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform vec2 inputTextureSize;\n" +
                "uniform vec2 iResolution;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 v_rgbNW;\n" +
                "varying vec2 v_rgbNE;\n" +
                "varying vec2 v_rgbSW;\n" +
                "varying vec2 v_rgbSE;\n" +
                "varying vec2 v_rgbM;\n" +
                "varying vec2 inversevp;\n" +
                "\n" +
                "\n" +
                "#define FXAA_SPAN_MAX 16.0\n" +
                "#define FXAA_REDUCE_MUL   (1.0/FXAA_SPAN_MAX/4.0)\n" +
                "#define FXAA_REDUCE_MIN   (1.0/FXAA_SPAN_MAX/16.0)\n" +
                "\n" +
                "float fxaaluma(vec3 color) {\n" +
                "    return sqrt(dot(color.rgb, vec3(0.299, 0.587, 0.114)));\n" +
                "}\n" +
                "\n" +
                "vec4 fxaa(sampler2D tex, vec2 uv, vec2 inversevp,\n" +
                "vec2 v_rgbNW, vec2 v_rgbNE,\n" +
                "vec2 v_rgbSW, vec2 v_rgbSE,\n" +
                "vec2 v_rgbM) {\n" +
                "    vec4 color;\n" +
                "    vec3 rgbNW = texture2D(tex, v_rgbNW).xyz;\n" +
                "    vec3 rgbNE = texture2D(tex, v_rgbNE).xyz;\n" +
                "    vec3 rgbSW = texture2D(tex, v_rgbSW).xyz;\n" +
                "    vec3 rgbSE = texture2D(tex, v_rgbSE).xyz;\n" +
                "    vec4 texColor = texture2D(tex, v_rgbM);\n" +
                "    vec3 rgbM  = texColor.xyz;\n" +
                "    float lumaNW = fxaaluma(rgbNW);\n" +
                "    float lumaNE = fxaaluma(rgbNE);\n" +
                "    float lumaSW = fxaaluma(rgbSW);\n" +
                "    float lumaSE = fxaaluma(rgbSE);\n" +
                "    float lumaM  = fxaaluma(rgbM);\n" +
                "    float lumaMin = min(lumaM, min(min(lumaNW, lumaNE), min(lumaSW, lumaSE)));\n" +
                "    float lumaMax = max(lumaM, max(max(lumaNW, lumaNE), max(lumaSW, lumaSE)));\n" +
                "\n" +
                "    vec2 dir;\n" +
                "    dir.x = -((lumaNW + lumaNE) - (lumaSW + lumaSE));\n" +
                "    dir.y =  ((lumaNW + lumaSW) - (lumaNE + lumaSE));\n" +
                "\n" +
                "    float dirReduce = max((lumaNW + lumaNE + lumaSW + lumaSE) *\n" +
                "    (0.25 * FXAA_REDUCE_MUL), FXAA_REDUCE_MIN);\n" +
                "\n" +
                "    float rcpDirMin = 1.0 / (min(abs(dir.x), abs(dir.y)) + dirReduce);\n" +
                "    dir = min(vec2(FXAA_SPAN_MAX, FXAA_SPAN_MAX),\n" +
                "    max(vec2(-FXAA_SPAN_MAX, -FXAA_SPAN_MAX),\n" +
                "    dir * rcpDirMin)) * inversevp;\n" +
                "\n" +
                "    vec3 rgbA = 0.5 * (\n" +
                "    texture2D(tex, uv + dir * (1.0 / 3.0 - 0.5)).xyz +\n" +
                "    texture2D(tex, uv + dir * (2.0 / 3.0 - 0.5)).xyz);\n" +
                "    vec3 rgbB = rgbA * 0.5 + 0.25 * (\n" +
                "    texture2D(tex, uv + dir * -0.5).xyz +\n" +
                "    texture2D(tex, uv + dir * 0.5).xyz);\n" +
                "\n" +
                "    float lumaB = fxaaluma(rgbB);\n" +
                "    if ((lumaB < lumaMin) || (lumaB > lumaMax))\n" +
                "    color = vec4(rgbA, texColor.a);\n" +
                "    else\n" +
                "    color = vec4(rgbB, texColor.a);\n" +
                "    return color;\n" +
                "}\n" +
                "\n" +
                "\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = fxaa(inputImageTexture, textureCoordinate, inversevp, v_rgbNW, v_rgbNE, v_rgbSW, v_rgbSE, v_rgbM);\n" +
                "}");
    }

    @Override
    protected void createWindowSurface() {
        // Checked again because the surface can become invalid or released between construction
        // and creation of the EGL surface.
        checkSurface(surface);

        final EglManager eglManager = EglManager.getInstance();
        // Holds only the EGL_NONE terminator, so the window surface gets default attributes.
        final int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        eglSurface = EGL14.eglCreateWindowSurface(
                eglManager.getDisplay(), eglManager.getConfig(), surface, surfaceAttribs, 0);
        EglManager.checkEglError();
        // Checked as well as checkEglError in case the failure shows only in the returned handle.
        if (eglSurface == EGL14.EGL_NO_SURFACE || eglSurface == null) {
            throw new RuntimeException("createWindowSurface fail");
        }
    }

    /**
     * Throws RuntimeException for a null target, an invalid Surface, or a released SurfaceTexture.
     */
    private void checkSurface(Object surface) {
        if (surface == null) {
            throw new RuntimeException("surface is null");
        }
        if (surface instanceof Surface && !((Surface) surface).isValid()) {
            throw new RuntimeException("surface is not valid");
        }
        if (surface instanceof SurfaceTexture) {
            // SurfaceTexture.isReleased exists only from API 26, so on older versions a released
            // SurfaceTexture passes this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && ((SurfaceTexture) surface).isReleased()) {
                throw new RuntimeException("SurfaceTexture is released");
            }
        }
    }

    /**
     * Returns 0 once released, without touching EGL. Otherwise it asks EGL each call, so the value
     * reflects the current EGL surface.
     */
    public int getWidth() {
        if (isReleased()) {
            return 0;
        }
        EglManager eglManager = EglManager.getInstance();
        int[] values = new int[1];
        EGL14.eglQuerySurface(eglManager.getDisplay(), eglSurface, EGL14.EGL_WIDTH, values, 0);
        EglManager.checkEglError();
        return values[0];
    }

    /**
     * Same as getWidth, for EGL_HEIGHT.
     */
    public int getHeight() {
        if (isReleased()) {
            return 0;
        }
        EglManager eglManager = EglManager.getInstance();
        int[] values = new int[1];
        EGL14.eglQuerySurface(eglManager.getDisplay(), eglSurface, EGL14.EGL_HEIGHT, values, 0);
        EglManager.checkEglError();
        return values[0];
    }

    /**
     * Converts to nanoseconds: 40 ms gives 40,000,000 ns.
     */
    public void setPresentationTimeMillis(long millis) {
        presentationTimeNanos = millis * 1000000;
    }

    public void setPresentationTimeNanos(long nanos) {
        presentationTimeNanos = nanos;
    }


    /**
     * Switches the context to this surface for the draw, then back to EglManager's default.
     * Callers should not expect this surface to stay current afterwards.
     */
    public void drawFrame(GlFilter drawable) {
        ensureCreated();
        EglManager eglManager = EglManager.getInstance();
        EGL14.eglMakeCurrent(eglManager.getDisplay(), eglSurface, eglSurface, eglManager.getContext());
        EglManager.checkEglError();
        // Framebuffer 0 is the window surface. A framebuffer left bound by an earlier offscreen
        // pass would otherwise receive the draw.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        EglManager.checkGlError();
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        EglManager.checkGlError();
        // Clears to fully transparent black so that areas the drawable leaves uncovered stay
        // empty.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is written as src * srcAlpha with the destination ignored, and alpha as src
        // alpha, so the output is premultiplied. For example, red (1,0,0) at alpha 0.5 is stored
        // as (0.5,0,0,0.5).
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO,
                GLES20.GL_ONE, GLES20.GL_ZERO);
        EglManager.checkGlError();
        drawable.draw();
        EglManager.checkGlError();
        // Must come before eglSwapBuffers, because the timestamp applies to the buffer queued by
        // the next swap.
        EGLExt.eglPresentationTimeANDROID(eglManager.getDisplay(),
                eglSurface, presentationTimeNanos);
        EglManager.checkEglError();
        EGL14.eglSwapBuffers(eglManager.getDisplay(), eglSurface);
        EglManager.checkEglError();
        // Blending is turned off again so that later draws on the shared context do not inherit
        // this state.
        GLES20.glDisable(GLES20.GL_BLEND);
        eglManager.makeDefaultCurrent();
    }

    @Override
    protected void releaseSurface() {
        // The drawer is freed before the EGL surface is destroyed.
        filter.release();
        EglManager eglManager = EglManager.getInstance();
        EGL14.eglDestroySurface(eglManager.getDisplay(), eglSurface);
        EglManager.checkEglError();
    }

    /**
     * Public entry point, since the constructor is package-private; it delegates to
     * EglManager.createOutputSurface.
     */
    public static EglOutputSurface create(Object surface) {
        return EglManager.getInstance().createOutputSurface(surface);
    }

    public Object getSurface() {
        return surface;
    }

}
