/*
 * Draws one input GlTexture as a quad into the viewport GlFilter sets up, scaled by ScaleType.
 * onDraw builds the projection from the texture and viewport sizes. It feeds the shared quad
 * buffers and the projection and texture matrices to the built-in shaders, and samples the texture
 * on unit 0. The fragment shader zeroes any pixel whose texture coordinate falls outside 0 to 1,
 * so a texture matrix that moves coordinates out of range leaves transparent edges instead of
 * clamped ones.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class TextureDrawer extends GlFilter {

  /**
   * Locations cached by fetchLocations after each relink. They belong to whichever program was
   * linked last.
   */
  private int positionLocation;
  private int texCoordLocation;
  private int textureLocation;
  private int texMatrixLocation;
  private int mvpMatrixLocation;
  private int sizeLocation;
  private int resolutionLocation;


  //vertex shader
  private static final String VERTEX_SHADER =
      "precision highp float;\n" +
          "attribute vec4 position;\n" +
          "attribute vec4 inputTextureCoordinate;\n" +
          "uniform mat4 pMatrix;\n" +
          "uniform mat4 tMatrix;\n" +
          "\n" +
          "varying vec2 textureCoordinate;\n" +
          "\n" +
          "void main()\n" +
          "{\n" +
          "    gl_Position = pMatrix*position;\n" +
          "    textureCoordinate = (tMatrix * inputTextureCoordinate).xy;\n" +
          "}";

  //fragment shader
  private static final String FRAGMENT_SHADER =
      "precision highp float;\n" +
          "varying highp vec2 textureCoordinate;\n" +
          "uniform sampler2D inputImageTexture;\n" +
          "uniform vec2 inputTextureSize;\n" +
          "float bound(vec2 uv){\n" +
          "    return float(uv.x>=0.0)*float(uv.x<=1.0) *float(uv.y>=0.0)*float(uv.y<=1.0);\n" +
          "}\n" +
          "\n" +
          "void main()\n" +
          "{\n" +
          "    vec4 color  = texture2D(inputImageTexture, textureCoordinate);\n" +
          "    color*=bound(textureCoordinate); \n" +
          "    gl_FragColor = color;\n" +
          "}";


  /**
   * Scratch matrices rebuilt on every draw and combined into projectionMatrix.
   */
  private final float[] orthoMatrix = MatrixUtils.newMatrix();
  private final float[] scaleMatrix = MatrixUtils.newMatrix();
  private GlTexture inputTexture;
  /**
   * FIT_CENTER shows the whole texture with bars, and CENTER_CROP fills the viewport and cuts off
   * the overflow, as set up in updateMatrices.
   */
  private ScaleType scaleType = ScaleType.FIT_CENTER;

  public TextureDrawer() {
    super();
    setVertexDefaultKey(VERTEX_SHADER);
    setFragmentDefaultKey(FRAGMENT_SHADER);
  }

  /**
   * Names must match the shader sources, since a name the linked program lacks gives location -1.
   */
  protected void fetchLocations(int programId) {
    positionLocation = GLES20.glGetAttribLocation(programId, "position");
    texCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
    textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "pMatrix");
    texMatrixLocation = GLES20.glGetUniformLocation(programId, "tMatrix");
    sizeLocation = GLES20.glGetUniformLocation(programId, "inputTextureSize");
    resolutionLocation = GLES20.glGetUniformLocation(programId, "iResolution");
  }

  @Override
  protected void onDraw(int width, int height) {
    // Without a live, sized input texture, the frame is cleared instead of drawn.
    if (inputTexture != null && inputTexture.getWidth() > 0 && inputTexture.getHeight() > 0
        && !inputTexture.isReleased()) {

      GLES20.glUniform2f(resolutionLocation, width, height);

      //init draw shape
      updateMatrices(inputTexture.getWidth(), inputTexture.getHeight(), width, height);
      // Both buffers are rewound to position 0, because glVertexAttribPointer reads a Java buffer
      // from its current position.
      FloatBuffer posBuf = getPositionBuffer();
      FloatBuffer texBuf = getTextureCoordBuffer();
      ((Buffer) posBuf).clear();
      ((Buffer) texBuf).clear();
      EglCore.checkGlError();

      //enable shader attributes
      GLES20.glEnableVertexAttribArray(positionLocation);
      EglCore.checkGlError();

      GLES20.glEnableVertexAttribArray(texCoordLocation);
      EglCore.checkGlError();

      // Two floats per vertex, tightly packed, matching the 2D arrays in GlFilter.
      GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, posBuf);
      EglCore.checkGlError();
      GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texBuf);
      EglCore.checkGlError();

      //set uniform
      GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, projectionMatrix, 0);
      EglCore.checkGlError();
      GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, textureMatrix, 0);
      EglCore.checkGlError();

      // The texture is bound on unit 0 and the sampler uniform set to 0 to match. It is unbound
      // afterwards, along with the attribute arrays.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      EglCore.checkGlError();
      GLES20.glBindTexture(inputTexture.getTarget(), inputTexture.getTextureId());
      EglCore.checkGlError();
      GLES20.glUniform2f(sizeLocation, inputTexture.getWidth(), inputTexture.getHeight());
      EglCore.checkGlError();
      GLES20.glUniform1i(textureLocation, 0);
      EglCore.checkGlError();

      // Four vertices drawn as a triangle strip cover the quad with two triangles.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      EglCore.checkGlError();

      GLES20.glDisableVertexAttribArray(positionLocation);
      EglCore.checkGlError();

      GLES20.glDisableVertexAttribArray(texCoordLocation);
      EglCore.checkGlError();

      GLES20.glBindTexture(inputTexture.getTarget(), 0);
      EglCore.checkGlError();
    } else {
      clearFrame();
    }
  }

  //在这个函数中，做了如下处理:
  // 1. MV矩阵中M是视野矩阵采用正交（GLES10.glOrthof处理方式）
  // 2. V是单位矩阵
  private void updateMatrices(float textureWidth, float textureHeight, float viewWidth,
      float viewHeight) {
    MatrixUtils.resetMatrix(scaleMatrix);
    MatrixUtils.resetMatrix(orthoMatrix);

    // A negative size gives ratio 0, which leaves the projection as identity so the texture fills
    // the viewport.
    float viewRatio = viewHeight >= 0 && viewWidth >= 0 ? viewWidth / viewHeight : 0;
    float drawingRatio = textureHeight >= 0 && textureWidth >= 0 ? textureWidth / textureHeight : 0;

    // Example: a 1920x1080 texture in a 1080x1920 view gives drawingRatio 1.78, viewRatio 0.5625
    // and stretch ≈ 3.16. A stretch above 1 means the texture is wider than the view in
    // proportion.
    float stretch = viewRatio > 0 && drawingRatio > 0 ? drawingRatio / viewRatio : 0;

    float factor = stretch > 0 ? drawingRatio : viewRatio > 0 ? viewRatio : 1;

    //S视口变换矩阵
    Matrix.scaleM(scaleMatrix, 0, 1f / factor, 1, 1);
    Matrix.scaleM(scaleMatrix, 0, factor, 1, 1);

    // With stretch 0, or with any other ScaleType, orthoMatrix stays identity and the quad fills
    // the viewport.
    if (stretch > 0) {
      //M模型变换矩阵,视野矩阵采用正交(默认平行投影)方式
      if (scaleType == ScaleType.FIT_CENTER) {
        // FIT_CENTER with a wide texture: the y range of ±3.16 from the example shrinks the quad
        // to about a third of the view height, centred, leaving bands above and below.
        if (stretch > 1) {
          Matrix.orthoM(orthoMatrix, 0,
              -1, 1,
              -stretch, stretch,
              -1, 1);
        } else {
          Matrix.orthoM(orthoMatrix, 0,
              -1f / stretch, 1f / stretch,
              -1, 1,
              -1, 1);
        }
      } else if (scaleType == ScaleType.CENTER_CROP) {
        // CENTER_CROP with a wide texture: the x range of ±1/3.16 widens the quad about 3.16
        // times, so its sides run past the viewport and are cut off while the height fills it.
        if (stretch > 1) {
          Matrix.orthoM(orthoMatrix, 0,
              -1f / stretch, 1f / stretch,
              -1, 1,
              -1, 1);
        } else {
          Matrix.orthoM(orthoMatrix, 0,
              -1, 1,
              -stretch, stretch,
              -1, 1);
        }
      }
    }

    //视野矩阵 * 单位矩阵
    MatrixUtils.multiplyMatrix(projectionMatrix, orthoMatrix, scaleMatrix);
  }

  /**
   * Returns the live array uploaded as tMatrix. Writing into it, for example with
   * RotationMatrix.copyRotation, changes how coordinates are sampled on the next draw.
   */
  public float[] getTextureMatrix() {
    return textureMatrix;
  }

  public void setInputTexture(GlTexture texture) {
    this.inputTexture = texture;
  }

  public void setScaleType(ScaleType scaleType) {
    this.scaleType = scaleType == null ? ScaleType.FIT_CENTER : scaleType;
  }
}
