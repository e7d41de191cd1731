/*
 * Draws the input texture through a blur fragment shader loaded from assets. It sets two extra
 * uniforms each frame: a fixed intensity and the image size. Changing the image width or height
 * rebuilds the position matrix as a center-crop fit of the image into the current viewport.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

public class BlurRender extends BaseTextureRender {
    private int intensityUniform;
    private int imageSizeUniform;
    private int imageWidth;
    private int imageHeight;

    public BlurRender() {
        // Only posts the asset load; the shader is read and compiled on the first draw that has a
        // viewport.
        setFragmentShaderAssetPath("shader/blur_fragment.glsl");
    }

    @Override
    public void onCompileShader(int programId) {
        super.onCompileShader(programId);
        // Looked up after each compile, alongside the base locations.
        intensityUniform = GLES20.glGetUniformLocation(programId, "intensity");
        imageSizeUniform = GLES20.glGetUniformLocation(programId, "imagesize");
    }

    @Override
    public void onDraw() {
        // super.onDraw has already called useProgram, so these uniforms go to the blur program
        // before onDrawPost draws.
        super.onDraw();
        //片元着色器属性
        GLES20.glUniform1f(intensityUniform, 2);
        GLES20.glUniform2f(imageSizeUniform, imageWidth, imageHeight);
    }

    /**
     * Recomputed only when the value changes, using the other dimension and the viewport size
     * current at this call.
     */
    public void setImageWidth(int imageWidth) {
        if (this.imageWidth == imageWidth) {
            return;
        }
        this.imageWidth = imageWidth;
        float[] matrix = MatrixUtils.newMatrix();
        MatrixUtils.getCenterCropMatrix(matrix, imageWidth, imageHeight, getWidth(), getHeight());
        setPositionMatrix(matrix);
    }

    /**
     * Same as setImageWidth, with the current width and viewport size.
     */
    public void setImageHeight(int imageHeight) {
        if (this.imageHeight == imageHeight) {
            return;
        }
        this.imageHeight = imageHeight;
        float[] matrix = MatrixUtils.newMatrix();
        MatrixUtils.getCenterCropMatrix(matrix, imageWidth, imageHeight, getWidth(), getHeight());
        setPositionMatrix(matrix);
    }
}
