/*
 * Minimal render unit: draws from an input texture id, tracks output size, and frees its
 * resources.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

/**
 * 渲染单位
 */
public interface FilterStage {
    /**
     * 渲染
     */
    int process(int inputTexture);
    /**
     * 大小改变
     */
    void onOutputSizeChanged(int width, int height);

    void onRelease();

    void onDestroy();
}
