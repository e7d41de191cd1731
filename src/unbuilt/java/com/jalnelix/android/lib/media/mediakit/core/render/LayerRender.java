/*
 * Base class for rendering one layer to a frame. renderFrame rejects times outside the layer's
 * measured duration. A subclass does the actual rendering, and release runs its cleanup at most
 * once.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.Frame;

/**
 * 图层的渲染
 */
abstract class LayerRender<T extends Layer, F extends Frame, R extends RootLayerRender<F>> {
    protected final T mLayer;
    protected final R mRootLayerRender;
    protected final RootLayer mRootLayer;

    private boolean mRelease = false;

    public LayerRender(RootLayer rootLayer, T layer, R rootLayerRender) {
        mRootLayer = rootLayer;
        mLayer = layer;
        mRootLayerRender = rootLayerRender;
    }

    public final F renderFrame(int timeMs) {
        int durationMs = mLayer.getMeasureDurationMs();
        // Both ends are inclusive: with a duration of 1000 ms, times 0 through 1000 render, and
        // any other time returns null.
        if (timeMs < 0 || timeMs > durationMs) {
            return null;
        }
        return onRenderFrame(timeMs);
    }

    protected abstract F onRenderFrame(int timeMs);

    protected abstract void onRelease();

    public final void release() {
        // The flag makes later calls no-ops, so onRelease runs at most once per instance.
        if (mRelease) {
            return;
        }
        mRelease = true;
        onRelease();
    }

    public boolean isRelease() {
        return mRelease;
    }
}
