/*
 * Holds four fixed 4x4 matrices built once in a static block, each a z-axis rotation followed by a
 * translation, and copies one of them into a caller's array by angle. Copying keeps callers from
 * changing the shared static arrays.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

public class RotationMatrix {

  private static final float[] identityMatrix = MatrixUtils.newMatrix();
  private static final float[] rotate270Matrix = MatrixUtils.newMatrix();
  private static final float[] rotate180Matrix = MatrixUtils.newMatrix();
  private static final float[] rotate90Matrix = MatrixUtils.newMatrix();

  static {
    // rotateM then translateM applies the translation to a point first. For the 180 matrix, (u, v)
    // becomes (u-1, v-1) and then turns to (1-u, 1-v), so the unit square maps onto itself.
    Matrix.rotateM(rotate270Matrix, 0, 270, 0, 0, 1);
    Matrix.translateM(rotate270Matrix, 0, -1, 0, 0);
    Matrix.rotateM(rotate180Matrix, 0, 180, 0, 0, 1);
    Matrix.translateM(rotate180Matrix, 0, -1, -1, 0);
    Matrix.rotateM(rotate90Matrix, 0, 90, 0, 0, 1);
    Matrix.translateM(rotate90Matrix, 0, 0, -1, 0);
  }

  /***
   * 将对应旋转角度的矩阵复制到mat中
   * @param rotation 旋转角度
   * @param mat 关联(引用)的matrix矩阵
   */
  public static void copyRotation(int rotation, float[] mat) {
    // A null array, or one whose length is not 16, is left untouched.
    if (mat == null || mat.length != 16) {
      return;
    }
    float[] result = identityMatrix;
    // Angles map crosswise: 90 copies rotate270Matrix and 270 copies rotate90Matrix. Any angle
    // other than 90, 180 or 270, such as 45 or -90, copies the identity.
    if (rotation == 90) {
      result = RotationMatrix.rotate270Matrix;
    } else if (rotation == 180) {
      result = RotationMatrix.rotate180Matrix;
    } else if (rotation == 270) {
      result = RotationMatrix.rotate90Matrix;
    } else {
      result = RotationMatrix.identityMatrix;
    }
    System.arraycopy(result, 0, mat, 0, mat.length);
  }
}
