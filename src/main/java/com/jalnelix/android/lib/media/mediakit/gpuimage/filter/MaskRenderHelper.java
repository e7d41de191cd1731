package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

/**
 * Draws a transition's mask texture, fitted inside the output at its bitmap's proportions, into
 * the bound framebuffer.
 */
class MaskRenderHelper extends GpuFilter {
    private int bitmapWidth;
    private int bitmapHeight;

    void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    @Override
    public int process(int maskTexture) {
        float[] matrix = MatrixUtils.newMatrix();
        MatrixUtils.getFitCenterMatrix(matrix, bitmapWidth, bitmapHeight, getWidth(), getHeight());
        setTransformMatrix(matrix);
        return super.process(maskTexture);
    }
}
