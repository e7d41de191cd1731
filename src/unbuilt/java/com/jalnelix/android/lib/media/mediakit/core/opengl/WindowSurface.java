/*
 * Wraps a caller's Surface or SurfaceTexture as an EGL window surface, created on the display and
 * config of the current GLContext. Each frame either renders a GLRender straight into the window,
 * or first draws it into a temporary GLTexture and then through an FXAA shader pass. Both paths
 * make the window surface current, clear it, draw with blending, stamp the stored presentation
 * time and swap. They then call glContext.makeCurrent() to leave the window. The presentation time
 * is shared state: set it before each render call, or the previous value is reused.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

public class WindowSurface extends GLComponent {
  private EGLSurface mEGLSurface;
  private final Object mSurface;
  /**
   * Presentation time in nanoseconds, passed to eglPresentationTimeANDROID on every swap. It is 0
   * until a setter is called.
   */
  private long mTimeNs;
  private final GLTextureRender fxaaRender;
  /**
   * The surface is validated here so a null or dead surface fails at construction rather than
   * later inside EGL. The FXAA render uses FIT_XY and both FXAA shaders.
   */
  WindowSurface(Object surface) {
    mSurface = surface;
    checkSurface(surface);
    fxaaRender = new GLTextureRender();
    fxaaRender.setScaleType(ScaleType.FIT_XY);
    fxaaRender.setDefaultVertexShaderCode(FXAA_VERT_CODE);
    fxaaRender.setDefaultFragmentShaderCode(FXAA_FRAG_CODE);
  }

  @Override
  protected void onCreate() {
    // Checked again because the surface can be released between construction and onCreate.
    checkSurface(mSurface);
    GLContext glContext = GLContext.getCurrentGLContext();
    // An attribute list holding only EGL_NONE asks for default window-surface attributes.
    int[] attrib_list = { EGL14.EGL_NONE };
    mEGLSurface = EGL14.eglCreateWindowSurface(glContext.getEGLDisplay(), glContext.getEGLConfig(), mSurface, attrib_list, 0);
    GLContext.checkEGLError();
    if (mEGLSurface == EGL14.EGL_NO_SURFACE || mEGLSurface == null) {
      throw new RuntimeException("createWindowSurface fail");
    }
  }

  /**
   * Objects that are neither a Surface nor a SurfaceTexture pass without checks. A released
   * SurfaceTexture is only detected on API 26 and later, where isReleased exists.
   */
  private void checkSurface(Object surface) {
    if (surface == null) {
      throw new RuntimeException("surface is null");
    }
    if (surface instanceof Surface) {
      Surface s = (Surface) surface;
      if (!s.isValid()) {
        throw new RuntimeException("surface is not valid");
      }
    }
    if (surface instanceof SurfaceTexture) {
      if (Build.VERSION.SDK_INT >= 26) {
        SurfaceTexture surfaceTexture = (SurfaceTexture) surface;
        if (surfaceTexture.isReleased()) {
          throw new RuntimeException("SurfaceTexture is released");
        }
      }
    }
  }

  /**
   * Asks EGL for the surface's current width in pixels on each call rather than caching it, so the
   * value follows window resizes. It returns 0 while isUnavailable() is true.
   */
  public int getWidth() {
    if (isUnavailable()) return 0;
    GLContext glContext = GLContext.getCurrentGLContext();
    int[] value = new int[1];
    EGL14.eglQuerySurface(glContext.getEGLDisplay(), mEGLSurface, EGL14.EGL_WIDTH, value, 0);
    GLContext.checkEGLError();
    return value[0];
  }

  public int getHeight() {
    if (isUnavailable()) return 0;
    GLContext glContext = GLContext.getCurrentGLContext();
    int[] value = new int[1];
    EGL14.eglQuerySurface(glContext.getEGLDisplay(), mEGLSurface, EGL14.EGL_HEIGHT, value, 0);
    GLContext.checkEGLError();
    return value[0];
  }

  /**
   * Converts milliseconds to nanoseconds, e.g. 33 ms becomes 33,000,000 ns. Values above about
   * 9.2e12 ms overflow the long.
   */
  public void setPresentationTimeMs(long timeMs) {
    mTimeNs = timeMs * 1000 * 1000;
  }

  /**
   * Converts microseconds to nanoseconds, e.g. 33,333 us becomes 33,333,000 ns.
   */
  public void setPresentationTimeUs(long timeUs) {
    mTimeNs = timeUs * 1000;
  }

  public void setPresentationTimeNs(long timeNs) {
    mTimeNs = timeNs;
  }

  /**
   * The vertex shader passes positions through unchanged. It turns the texture coordinate into
   * pixel units with iResolution and precomputes the four diagonal neighbours one pixel away, back
   * in texture units. At 1920x1080, inversevp is (1/1920, 1/1080), so v_rgbNE is the coordinate
   * plus (1/1920, -1/1080).
   */
  private static final String FXAA_VERT_CODE = "" +
      "precision highp float;\n" +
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
      "}";

  /**
   * The fragment shader estimates edge direction from the luma differences of the four diagonal
   * neighbours and clamps the step to 16 pixels. It blends two taps (rgbA) or four taps (rgbB)
   * along that direction. It keeps rgbB only if its luma lies within the min..max luma of the five
   * sampled pixels, and otherwise falls back to the narrower rgbA. Alpha always comes from the
   * centre sample.
   */
  private static final String FXAA_FRAG_CODE = "" +
      "precision highp float;\n" +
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
      "}";

  /**
   * src is drawn into an intermediate texture first, because the FXAA pass must sample the
   * finished frame. The FXAA render takes src's frame width and height for its output.
   */
  public void renderToWindowByFXAA(GLRender src) {
    GLTexture processTexture = GLTexture.obtain();
    try {
      processTexture.render(src);
      fxaaRender.setTexture(processTexture);
      fxaaRender.setFrameWidth(src.getFrameWidth());
      fxaaRender.setFrameHeight(src.getFrameHeight());

      checkValid();
      GLContext glContext = GLContext.getCurrentGLContext();
      // Drawing targets the window only while its EGL surface is current, and it stays bound until
      // the makeCurrent call at the end.
      EGL14.eglMakeCurrent(glContext.getEGLDisplay(), mEGLSurface, mEGLSurface, glContext.getEGLContext());
      GLContext.checkEGLError();

      // Framebuffer 0 is the window's default framebuffer once it is current; src or the texture
      // pass may have left an offscreen framebuffer bound.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      GLContext.checkOpenGLError();
      GLES20.glClearColor(0, 0, 0, 0);
      GLContext.checkOpenGLError();

      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      GLES20.glEnable(GLES20.GL_BLEND);
      // Color is written as source color times source alpha, alpha as source alpha, and the
      // cleared destination contributes nothing. A pixel with alpha 0.5 and red 1.0 lands as red
      // 0.5, alpha 0.5.
      GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ZERO);
      GLContext.checkOpenGLError();
      fxaaRender.render();
      GLContext.checkOpenGLError();
      // The timestamp applies to the next swap, so it must be set before eglSwapBuffers.
      EGLExt.eglPresentationTimeANDROID(glContext.getEGLDisplay(), mEGLSurface, mTimeNs);
      GLContext.checkEGLError();
      EGL14.eglSwapBuffers(glContext.getEGLDisplay(), mEGLSurface);
      GLContext.checkEGLError();
      GLES20.glDisable(GLES20.GL_BLEND);
      // Hands the current EGL state back to the GLContext so later offscreen rendering does not
      // draw into the window.
      glContext.makeCurrent();
    } finally {
      // Recycled after the swap, once the FXAA pass no longer samples it, or when the frame fails.
      processTexture.recycle();
    }
  }

  /**
   * Same sequence as the FXAA path but without the intermediate texture. src draws directly into
   * the window's default framebuffer.
   */
  public void renderToWindow(GLRender src) {
    checkValid();
    GLContext glContext = GLContext.getCurrentGLContext();
    EGL14.eglMakeCurrent(glContext.getEGLDisplay(), mEGLSurface, mEGLSurface, glContext.getEGLContext());
    GLContext.checkEGLError();

    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    GLContext.checkOpenGLError();
    GLES20.glClearColor(0, 0, 0, 0);
    GLContext.checkOpenGLError();

    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ZERO);
    GLContext.checkOpenGLError();
    src.render();
    GLContext.checkOpenGLError();
    EGLExt.eglPresentationTimeANDROID(glContext.getEGLDisplay(), mEGLSurface, mTimeNs);
    GLContext.checkEGLError();
    EGL14.eglSwapBuffers(glContext.getEGLDisplay(), mEGLSurface);
    GLContext.checkEGLError();
    GLES20.glDisable(GLES20.GL_BLEND);
    glContext.makeCurrent();
  }

  @Override
  protected void onRelease() {
    // The FXAA render is released before the EGL surface is destroyed. The caller's surface object
    // itself is not released here.
    fxaaRender.release();
    GLContext glContext = GLContext.getCurrentGLContext();
    EGL14.eglDestroySurface(glContext.getEGLDisplay(), mEGLSurface);
    GLContext.checkEGLError();
  }

  /**
   * The constructor is package-private, so callers elsewhere obtain instances through the current
   * GLContext.
   */
  public static WindowSurface obtainWindowSurface(Object surface) {
    GLContext glContext = GLContext.getCurrentGLContext();
    return glContext.obtainWindowSurface(surface);
  }

  public Object getSurface() {
    return mSurface;
  }
}
