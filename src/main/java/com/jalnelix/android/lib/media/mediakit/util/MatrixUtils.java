/*
 * Helpers for 16-element float matrices used with android.opengl.Matrix: creation, reset, copy,
 * multiplication, rotation, mirroring, aspect-ratio projections and fixed texture-coordinate
 * transforms. The reset, copy, multiply and texture helpers do nothing, or return false, unless
 * each array has exactly 16 elements. The four texture tables are built once at class load and
 * only copied out. In-place multiplication shares one static scratch array, so that path locks on
 * it.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;

import java.util.Arrays;

public class MatrixUtils {


    private static final float[] TEXTURE_MATRIX_0 = newMatrix();
    private static final float[] TEXTURE_MATRIX_90 = newMatrix();
    private static final float[] TEXTURE_MATRIX_180 = newMatrix();
    private static final float[] TEXTURE_MATRIX_270 = newMatrix();

    static {
        Matrix.scaleM(TEXTURE_MATRIX_0, 0, 1.0f, -1.0f, 1.0f);
        Matrix.translateM(TEXTURE_MATRIX_0, 0, 0, -1.0f, 0);

        Matrix.scaleM(TEXTURE_MATRIX_90, 0, 1.0f, -1.0f, 1.0f);
        Matrix.translateM(TEXTURE_MATRIX_90, 0, 0, -1.0f, 0);
        Matrix.rotateM(TEXTURE_MATRIX_90, 0, 90f, 0, 0, 1f);
        Matrix.translateM(TEXTURE_MATRIX_90, 0, 0, -1.0f, 0);

        Matrix.scaleM(TEXTURE_MATRIX_180, 0, 1.0f, -1.0f, 1.0f);
        Matrix.translateM(TEXTURE_MATRIX_180, 0, 0, -1.0f, 0);
        Matrix.rotateM(TEXTURE_MATRIX_180, 0, 180f, 0, 0, 1f);
        Matrix.translateM(TEXTURE_MATRIX_180, 0, -1.0f, -1.0f, 0);

        Matrix.scaleM(TEXTURE_MATRIX_270, 0, 1.0f, -1.0f, 1.0f);
        Matrix.translateM(TEXTURE_MATRIX_270, 0, 0, -1.0f, 0);
        Matrix.rotateM(TEXTURE_MATRIX_270, 0, 270f, 0, 0, 1f);
        Matrix.translateM(TEXTURE_MATRIX_270, 0, -1.0f, 0, 0);
    }


    /**
     * Scratch buffer for multiplyMatrix when the result aliases an input; it is also the lock
     * object.
     */
    private static float[] mTemp = new float[16];

    public static float[] newMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    public static void resetMatrix(float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return;
        }
        Matrix.setIdentityM(matrix, 0);
    }

    public static void copyMatrix(float[] src, float[] dst) {
        if (src == null || src.length != 16) {
            return;
        }
        if (dst == null || dst.length != 16) {
            return;
        }
        if (Arrays.equals(src, dst)) {
            return;
        }
        System.arraycopy(src, 0, dst, 0, 16);
    }

    public static float[] getRotationMatrix(RotationType rotationType) {
        float[] matrix = newMatrix();
        int angle = 0;
        // Any other value leaves angle 0 and so the identity; a null rotationType throws
        // NullPointerException from the switch.
        switch (rotationType) {
            case ROTATION_TYPE_90:
                angle = 90;
                break;
            case ROTATION_TYPE_180:
                angle = 180;
                break;
            case ROTATION_TYPE_270:
                angle = 270;
                break;
            default:
                break;
        }
        Matrix.rotateM(matrix, 0, angle, 0f, 0f, 1.0f);
        return matrix;
    }


    public static void getCenterCropMatrix(float[] matrix, float iw, float ih, float dw, float dh) {
        if (ih <= 0 || iw <= 0 || dw <= 0 || dh <= 0) {
            return;
        }

        // orthoM overwrites the whole matrix. Example: a 1920x1080 image on a 1080x1920 view has
        // ratios 1.78 and 0.5625; the image is wider, so x spans ±0.316, magnifying the quad about
        // 3.16 times horizontally and cropping its sides.
        float sWhView = dw / dh;
        float sWhImg = iw / ih;
        if (sWhImg > sWhView) {
            Matrix.orthoM(matrix, 0, -sWhView / sWhImg, sWhView / sWhImg, -1, 1, -1, 1);
        } else {
            Matrix.orthoM(matrix, 0, -1, 1, -sWhImg / sWhView, sWhImg / sWhView, -1, 1);
        }
    }

    public static void getCenterInsideMatrix(float[] matrix, float iw, float ih, float dw, float dh) {
        if (ih <= 0 || iw <= 0 || dw <= 0 || dh <= 0) {
            return;
        }

        float sWhView = dw / dh;
        float sWhImg = iw / ih;
        // The opposite choice to center crop: for the same 1920x1080 image on a 1080x1920 view, y
        // spans ±3.16, shrinking the quad vertically so the whole image fits.
        if (sWhImg > sWhView) {
            Matrix.orthoM(matrix, 0, -1, 1, -sWhImg / sWhView, sWhImg / sWhView, -1, 1);
        } else {
            Matrix.orthoM(matrix, 0, -sWhView / sWhImg, sWhView / sWhImg, -1, 1, -1, 1);
        }
    }

    public static void getFitCenterMatrix(float[] matrix, int iw, int ih, int dw, int dh) {
        if (ih <= 0 || iw <= 0 || dw <= 0 || dh <= 0) {
            return;
        }

        float sWhView = (float) dw / dh;
        float sWhImg = (float) iw / ih;
        // Only the vertical extent is adjusted, by the image-to-view ratio, whatever the image
        // shape.
        Matrix.orthoM(matrix, 0, -1, 1, -sWhImg / sWhView, sWhImg / sWhView, -1, 1);
    }

    //左右镜像、上下镜像
    public static float[] flip(float[] m, boolean x, boolean y) {
        // Scales m in place and returns the same array; with both flags false, m is untouched.
        if (x || y) {
            Matrix.scaleM(m, 0, x ? -1 : 1f, y ? -1 : 1f, 1);
        }
        return m;
    }

    public static void getTextureRotationMatrix(int orientation, float[] matrix) {
        if (matrix == null || matrix.length != 16) {
            return;
        }
        float[] textureMatrix = TEXTURE_MATRIX_0;
        if (orientation == 90) {
            textureMatrix = TEXTURE_MATRIX_90;
        } else if (orientation == 180) {
            textureMatrix = TEXTURE_MATRIX_180;
        } else if(orientation == 270){
            textureMatrix = TEXTURE_MATRIX_270;
        }
        // Copying keeps callers from modifying the shared static tables; any orientation other
        // than 90, 180 or 270 gets the 0 table.
        System.arraycopy(textureMatrix, 0, matrix, 0, matrix.length);
    }

    public static boolean checkMatrix(float[] m) {
        return !(m == null || m.length != 16);
    }

    public static boolean multiplyMatrix(float[] result, float[] lhs, float[] rhs) {
        if (!checkMatrix(lhs) || !checkMatrix(rhs) || !checkMatrix(result)) {
            return false;
        }
        // multiplyMM gives undefined results when the output overlaps an input, so aliased calls
        // compute into mTemp and then copy back.
        boolean affect = result == lhs || result == rhs;
        if (!affect) {
            Matrix.multiplyMM(result, 0, lhs, 0, rhs, 0);
            return true;
        }
        synchronized (mTemp) {
            Matrix.multiplyMM(mTemp, 0, lhs, 0, rhs, 0);
            copyMatrix(mTemp, result);
            return true;
        }
    }

}
