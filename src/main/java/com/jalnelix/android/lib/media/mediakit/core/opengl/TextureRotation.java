/*
 * Maps a rotation in degrees to a 4x4 texture-coordinate matrix. Three of the matrices are built
 * once when the class loads, and each lookup copies the chosen one into an array the caller
 * supplies.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

public class TextureRotation {
  public static final int TEXTURE_ROTATION_0 = 0, TEXTURE_ROTATION_90 = 90, TEXTURE_ROTATION_180 = 180, TEXTURE_ROTATION_270 = 270, TEXTURE_ROTATION_360 = 360;

  private static final float[]
      TEXTURE_MATRIX_0 = MatrixUtils.newMatrix(),
      TEXTURE_MATRIX_90 = MatrixUtils.newMatrix(),
      TEXTURE_MATRIX_180 = MatrixUtils.newMatrix(),
      TEXTURE_MATRIX_270 = MatrixUtils.newMatrix()
      ;

  static {
    // Each rotateM and translateM call multiplies into the matrix in place, so a coordinate is
    // shifted first and then turned. For example, (u,v) moved by (-1,0) and turned 270 degrees
    // about z becomes (v, 1-u), which stays in the 0..1 range.
    Matrix.rotateM(TEXTURE_MATRIX_90, 0, TEXTURE_ROTATION_270, 0.0f, 0.0f, 1.0f);
    Matrix.translateM(TEXTURE_MATRIX_90, 0, -1.0f, 0.0f, 0.0f);

    // Turning the shifted (u-1, v-1) by 180 degrees gives (1-u, 1-v).
    Matrix.rotateM(TEXTURE_MATRIX_180, 0, 180.0f, 0.0f, 0.0f, 1.0f);
    Matrix.translateM(TEXTURE_MATRIX_180, 0, -1.0f, -1.0f, 0.0f);

    Matrix.rotateM(TEXTURE_MATRIX_270, 0, 90.0f, 0.0f, 0.0f, 1.0f);
    Matrix.translateM(TEXTURE_MATRIX_270, 0, 0.0f, -1.0f, 0.0f);
  }

  /**
   * A null array or one that is not 16 long returns silently. 0, 360, negative values and any
   * other value fall back to TEXTURE_MATRIX_0. The result is copied so callers never hold the
   * shared static arrays.
   */
  public static void loadRotation(int rotation, float[] textureMatrix) {
    if (textureMatrix == null || textureMatrix.length != 16) {
      return;
    }
    float[] matrix = TEXTURE_MATRIX_0;
    if (rotation == TEXTURE_ROTATION_90) {
      matrix = TEXTURE_MATRIX_90;
    } else if (rotation == TEXTURE_ROTATION_180) {
      matrix = TEXTURE_MATRIX_180;
    } else if (rotation == TEXTURE_ROTATION_270) {
      matrix = TEXTURE_MATRIX_270;
    }
    System.arraycopy(matrix, 0, textureMatrix, 0, textureMatrix.length);
  }

}
