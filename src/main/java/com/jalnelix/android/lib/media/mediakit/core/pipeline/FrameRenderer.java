/*
 * Base for frame sources that render one layer into a single reusable TextureFrame. onPrepare
 * fails when the layer is invalid and otherwise obtains the texture. Each nextFrame goes through
 * createFrame. createFrame first rescales against the target size, calling onSizeChanged when the
 * scaled size moves, and then lets attachTexture draw into the texture. Seeking steps by the
 * configured frame interval, up to the layer's duration.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import com.jalnelix.android.lib.media.mediakit.core.layer.Layer;

public abstract class FrameRenderer<T extends Layer> extends FrameSeeker {
    private final int frameInterval;
    protected TextureFrame texture;
    private final T frameSource;
    private int targetWidth;
    private int targetHeight;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Starting at -1 makes the first updateScale compute a size even while the target is still 0
     * by 0.
     */
    private int lastTargetWidth = -1;
    private int lastTargetHeight = -1;

    protected abstract void attachTexture(TextureFrame texture);

    protected abstract void onSizeChanged(int width, int height);

    @Override
    protected RecyclableFrame createFrame() {
        // Returns the same texture object on every call rather than a new frame.
        return acquireTexture();
    }

    public FrameRenderer(T frameSource, FrameConfig frameConfig) {
        this.frameSource = frameSource;
        this.frameInterval = frameConfig.getIntervalMs();
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public void setTargetWidth(int width) {
        targetWidth = width;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(int height) {
        targetHeight = height;
    }

    @Override
    public int getStepMs() {
        return frameInterval;
    }

    @Override
    protected int getMaxPosition() {
        return frameSource.getDuration();
    }

    @Override
    public void release() {
        // The base release runs onRelease first. The texture is recycled afterwards, which also
        // releases its GL texture.
        super.release();
        if (texture != null) {
            texture.recycle();
            texture = null;
        }
    }

    @Override
    protected boolean onPrepare() {
        if (!frameSource.isValid()) {
            return false;
        }

        texture = TextureFrame.obtain();
        return true;
    }

    @Override
    protected void onRelease() {

    }

    protected final TextureFrame acquireTexture() {
        updateScale();
        attachTexture(texture);
        return texture;
    }

    /**
     * 目标尺寸变化时按比例缩小源尺寸，不放大
     */
    private void updateScale() {
        int targetWidth = getTargetWidth();
        int targetHeight = getTargetHeight();
        if (targetWidth != lastTargetWidth || targetHeight != lastTargetHeight) {
            lastTargetWidth = targetWidth;
            lastTargetHeight = targetHeight;
            T sourceEntity = getFrameSource();
            int width = sourceEntity.getWidth();
            int height = sourceEntity.getHeight();
            // Fits the source inside the target and only ever shrinks it. A 1920x1080 source with
            // a 960x960 target gives scale 0.5 and a size of 960x540. A zero target, or one at
            // least as large as the source, keeps 1920x1080.
            float scale = Math.min((targetWidth * 1.0f) / width, (targetHeight * 1.0f) / height);

            int lastScaledWidth = scaledWidth;
            int lastScaledHeight = scaledHeight;

            if (scale > 0 && scale < 1) {
                scaledWidth = (int) (width * scale);
                scaledHeight = (int) (height * scale);
            } else {
                scaledWidth = width;
                scaledHeight = height;
            }

            // scaledWidth starts at 0, so the first pass calls onSizeChanged for any nonzero
            // source size.
            if (lastScaledWidth != scaledWidth || lastScaledHeight != scaledHeight) {
                onSizeChanged(scaledWidth, scaledHeight);
            }
        }
    }

    protected int getScaledHeight() {
        return scaledHeight;
    }

    protected int getScaledWidth() {
        return scaledWidth;
    }

    public T getFrameSource() {
        return frameSource;
    }
}
