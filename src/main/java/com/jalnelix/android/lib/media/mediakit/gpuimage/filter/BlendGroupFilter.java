/*
 * Layers a list of FilterStage units over the group's own output with source-over alpha blending,
 * drawing them in list order so later stages land on top. Size changes, destroy and release are
 * passed on to every stage, and release also empties the list.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * 混合绘制的组合，最后一个在最上层
 */
public class BlendGroupFilter extends GpuFilter {
    private List<FilterStage> renderables;

    public BlendGroupFilter() {
        renderables = new ArrayList<>();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        for (FilterStage filter : renderables) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onEnable() {
        super.onEnable();
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source-over blending: out = src*srcAlpha + dst*(1-srcAlpha), so a stage pixel with alpha
        // 0.25 keeps 75% of what was already drawn beneath it.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onDrawChildren() {
        super.onDrawChildren();
        for (FilterStage filter : renderables) {
            // Every stage gets the same group input texture rather than the previous stage's
            // result, so stages are layered, not chained.
            filter.process(inputTexture);
        }
    }

    @Override
    public void onDisable() {
        super.onDisable();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (FilterStage filter : renderables) {
            filter.onDestroy();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        for (FilterStage filter : renderables) {
            filter.onRelease();
        }
        // The list is cleared only after each stage has released its own resources.
        renderables.clear();
    }
}
