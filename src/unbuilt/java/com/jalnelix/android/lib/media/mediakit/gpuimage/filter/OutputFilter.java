/*
 * Draws the input through the blur fragment shader from assets, feeding it a fixed intensity of 2
 * and the content size width2×height2 as imagesize. An MVP matrix fits that content size inside
 * the output size, and a change on either side rebuilds that matrix.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

public class OutputFilter extends VertexCoords {
    private int width2;
    private int height2;
    private int intensityLocation;
    private int imageSizeLocation;

    public OutputFilter() {
        setFragmentShaderPath("shader/blur_fragment.glsl");
    }

    @Override
    public void findLocations(int id) {
        super.findLocations(id);
        intensityLocation = GLES20.glGetUniformLocation(id, "intensity");
        imageSizeLocation = GLES20.glGetUniformLocation(id, "imagesize");
    }

    @Override
    public void bindDrawState() {
        super.bindDrawState();
        GLES20.glUniform1f(intensityLocation, 2);
        GLES20.glUniform2f(imageSizeLocation, width2, height2);
    }

    public void setWidth(int width2) {
        // An unchanged value returns early, so the matrix is not rebuilt. The new width is
        // combined with whatever height2 holds now, so setting both sizes rebuilds the matrix
        // twice.
        if (this.width2==width2) return;
        this.width2 = width2;

        float[] mvp = MatrixUtils.newMatrix();
        MatrixUtils.getCenterInsideMatrix(mvp, width2, height2, getWidth(), getHeight());
        setMvpMatrix(mvp);
    }

    public void setHeight(int height2) {
        if (this.height2==height2) return;
        this.height2 = height2;

        float[] mvp = MatrixUtils.newMatrix();
        MatrixUtils.getCenterInsideMatrix(mvp, width2, height2, getWidth(), getHeight());
        setMvpMatrix(mvp);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // A new output size refits the content size set before it.
        float[] mvp = MatrixUtils.newMatrix();
        MatrixUtils.getCenterInsideMatrix(mvp, width2, height2, width, height);
        setMvpMatrix(mvp);
    }
}
