/*
 * Base for a shader pass that draws into a viewport sized from width and height. Subclasses set
 * default shader sources and implement fetchLocations and onDraw. Each draw() reaches onRender,
 * which sets the viewport and resolves the vertex and fragment shaders from whichever key is set
 * (asset, raw, file or default). It relinks the program when those shaders change, then binds the
 * program around onDraw. The program id, the two attached shaders and the position and texture
 * coordinate buffers are the state subclasses share through the getters.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.GLES20;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 *
 * 创建Program,并将program和shader链接
 */

public abstract class GlFilter extends FrameSource {

  /**
   * Four clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
   * top-right. TEXTURE_COORDS lists the texture corners in the same order, so vertex (-1,-1)
   * samples (0,0).
   */
  public static final float VERTEX_POSITIONS[] =
      {
          -1, -1,
          1, -1,
          -1, 1,
          1, 1
      };
  //位置跟坐标不一致
  public static final float TEXTURE_COORDS[] =
      {
          0, 0,
          1, 0,
          0, 1,
          1, 1
      };

  /**
   * Shader source keys per stage. Each setter clears the other two keys of its stage, so at most
   * one custom key is non-empty, and render() falls back to the default key otherwise.
   */
  private String vertexRawKey;
  private String vertexFileKey;
  private String vertexAssetKey;
  private String fragmentRawKey;
  private String fragmentFileKey;
  private String fragmentAssetKey;
  /**
   * Viewport offsets: viewportX is the left edge, and viewportMarginY is measured down from the
   * top of the height rather than up from the bottom.
   */
  private int viewportMarginY;
  private int viewportX;
  protected final float[] projectionMatrix;
  protected final float[] textureMatrix;

  //纹理坐标，相当于shader中attribute inputTextureCoordinate
  private FloatBuffer textureCoordBuffer;
  //顶点坐标，相当于shader中attribute position
  private FloatBuffer positionBuffer;

  private int programId;

  private GlShader vertexShader;
  private GlShader fragmentShader;

  private String vertexDefaultKey;
  private String fragmentDefaultKey;

  /**
   * -1 means use width or height for the viewport. Any other value replaces that dimension, while
   * the vertical offset is still computed from height.
   */
  private int fixedWidth = -1;
  private int fixedHeight = -1;

  private int width = 0;
  private int height = 0;

  /**
   * Called right after each relink with the new program id, so the subclass can cache attribute
   * and uniform locations. onDraw receives the viewport width and height actually used.
   */
  protected abstract void fetchLocations(int programId);

  protected abstract void onDraw(int width, int height);

  /**
   * Both buffers are sized for the default quad and filled here, so a filter draws the full quad
   * without any setter calls.
   */
  public GlFilter() {
    textureCoordBuffer = GlUtils.createFloatBuffer(GlFilter.TEXTURE_COORDS.length);
    positionBuffer = GlUtils.createFloatBuffer(GlFilter.VERTEX_POSITIONS.length);
    projectionMatrix = MatrixUtils.newMatrix();
    textureMatrix = MatrixUtils.newMatrix();
    setPositionCoords(VERTEX_POSITIONS);
    setTextureCoords(TEXTURE_COORDS);
  }

  protected FloatBuffer getPositionBuffer() {
    return positionBuffer;
  }

  protected FloatBuffer getTextureCoordBuffer() {
    return textureCoordBuffer;
  }

  @Override
  protected void compile() {
    // glCreateProgram returns 0 on failure, and that case throws so no later call works on program
    // 0.
    programId = GLES20.glCreateProgram();
    if (programId <= 0) {
      throw new RuntimeException("programId create fail");
    }
  }

  @Override
  protected void delete() {
    // Shaders are detached only while still usable, then dropped, so the next render() sees a
    // change and reattaches and relinks.
    if (vertexShader != null) {
      if (vertexShader.isUsable()) {
        vertexShader.detach(programId);
      }
      vertexShader = null;
    }

    if (fragmentShader != null) {
      if (fragmentShader.isUsable()) {
        fragmentShader.detach(programId);
      }
      fragmentShader = null;
    }

    GLES20.glDeleteProgram(programId);
    EglCore.checkGlError();
  }

  @Override
  protected void onRender() {
    if (width <= 0 || height <= 0) {
      LogUtils.throwDebugError("render size is not valid");
    }
    // Example: height 1000, fixedHeight 400 and viewportMarginY 100 give y = 1000 - 100 - 400 =
    // 500, which places the 400-pixel band 100 pixels below the top in GL's bottom-up coordinates.
    int w = fixedWidth == -1 ? width : fixedWidth;
    int h = fixedHeight == -1 ? height : fixedHeight;
    int y = height - viewportMarginY - h;
    //设置视口
    GLES20.glViewport(viewportX, y, w, h);
    render();
    // These fields stay null until render() has linked a full shader pair, and until then the
    // frame is cleared instead of drawn.
    if (vertexShader != null && fragmentShader != null) {
      GLES20.glUseProgram(programId);
      EglCore.checkGlError();
      onDraw(w, h);
      // Unbinding to program 0 keeps this filter's program from staying current for later GL
      // calls.
      GLES20.glUseProgram(0);
      EglCore.checkGlError();
    } else {
      clearFrame();
    }
  }

  /**
   * Clears the bound target to transparent black, then reports a debug error through LogUtils.
   */
  protected void clearFrame() {
    GLES20.glClearColor(0, 0, 0, 0);
    EglCore.checkGlError();
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    EglCore.checkGlError();
    LogUtils.throwDebugError("shader is not valid");
  }

  private void render() {
    EglCore eglCore = EglCore.getCurrent();
    GlShader vertexShader = null;
    GlShader fragmentShader = null;

    //后设置的key优先，都没有时使用默认值
    if (!TextUtils.isEmpty(vertexAssetKey)) {
      vertexShader = eglCore.loadShaderFromAsset(vertexAssetKey);
    }

    if (!TextUtils.isEmpty(vertexRawKey)) {
      vertexShader = eglCore.loadShaderFromFile(vertexRawKey);
    }

    if (!TextUtils.isEmpty(vertexFileKey)) {
      vertexShader = eglCore.loadShader(vertexFileKey);
    }

    // Falls back to the default key when no custom key is set or when its load returned null.
    if (vertexShader == null) {
      vertexShader = eglCore.loadShader(vertexDefaultKey);
    }

    if (!TextUtils.isEmpty(fragmentAssetKey)) {
      fragmentShader = eglCore.loadShaderFromAsset(fragmentAssetKey);
    }

    if (!TextUtils.isEmpty(fragmentRawKey)) {
      fragmentShader = eglCore.loadShaderFromFile(fragmentRawKey);
    }

    if (!TextUtils.isEmpty(fragmentFileKey)) {
      fragmentShader = eglCore.loadShader(fragmentFileKey);
    }

    if (fragmentShader == null) {
      fragmentShader = eglCore.loadShader(fragmentDefaultKey);
    }

    boolean shaderIsReady = (vertexShader != null) && (fragmentShader != null);

    if (shaderIsReady) {
      // Relinking happens only when the loader returns shader instances different from the held
      // ones. The same instances reuse the linked program and the cached locations.
      if ((vertexShader != this.vertexShader) ||
          (fragmentShader != this.fragmentShader)) {

        if (this.vertexShader != null) {
          this.vertexShader.detach(programId);
        }

        if (this.fragmentShader != null) {
          this.fragmentShader.detach(programId);
        }

        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;

        this.fragmentShader.attach(programId);
        this.vertexShader.attach(programId);

        GLES20.glLinkProgram(programId);
        EglCore.checkGlError();

        // Locations are fetched only after glLinkProgram, because linking is what assigns them.
        fetchLocations(programId);
      }
    }
  }

  @Override
  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  @Override
  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  @Override
  public void destroy(EglCore eglCore) {
    release();
  }

  /**
   * Each setter keeps one custom source per stage by nulling the other two keys of that stage.
   */
  public void setFragmentRawKey(String key) {
    this.fragmentRawKey = key;
    this.fragmentAssetKey = null;
    this.fragmentFileKey = null;
  }

  public void setVertexRawKey(String key) {
    this.vertexRawKey = key;
    this.vertexAssetKey = null;
    this.vertexFileKey = null;
  }

  public void setVertexAssetKey(String key) {
    this.vertexAssetKey = key;
    this.vertexRawKey = null;
    this.vertexFileKey = null;
  }

  public void setFragmentAssetKey(String key) {
    this.fragmentAssetKey = key;
    this.fragmentRawKey = null;
    this.fragmentFileKey = null;
  }

  public void setVertexFileKey(String key) {
    this.vertexFileKey = key;
    this.vertexRawKey = null;
    this.vertexAssetKey = null;
  }

  public void setFragmentFileKey(String key) {
    this.fragmentFileKey = key;
    this.fragmentAssetKey = null;
    this.fragmentRawKey = null;
  }

  public void setFragmentDefaultKey(String fragmentDefaultKey) {
    this.fragmentDefaultKey = fragmentDefaultKey;
  }

  public void setVertexDefaultKey(String vertexDefaultKey) {
    this.vertexDefaultKey = vertexDefaultKey;
  }

  public void setPositionCoords(float[] cs) {
    if (cs == null) {
      return;
    }
    // The buffer is reallocated only when it is too small. clear() resets position to 0 before
    // put, and the second clear() rewinds it so GL reads from index 0.
    if (positionBuffer == null || positionBuffer.capacity() < cs.length) {
      positionBuffer = GlUtils.createFloatBuffer(cs.length);
    }
    ((Buffer) positionBuffer).clear();
    positionBuffer.put(cs);
    ((Buffer) positionBuffer).clear();
  }

  public void setTextureCoords(float[] cs) {
    if (cs == null) {
      return;
    }
    if (textureCoordBuffer == null || textureCoordBuffer.capacity() < cs.length) {
      textureCoordBuffer = GlUtils.createFloatBuffer(cs.length);
    }
    ((Buffer) textureCoordBuffer).clear();
    textureCoordBuffer.put(cs);
    ((Buffer) textureCoordBuffer).clear();
  }
}
