/*
 * Is the base class for decoders that turn a PictureSource into VideoFrames, with the frame
 * duration taken from a VideoResampleConfig. onAvailable obtains a VideoFrame only when the source
 * reports it is available. onRenderFrame then recomputes the texture size if the maximum bounds
 * changed, and passes that same frame to the subclass's onFrameRender. Subclasses learn the fitted
 * size through onTextureSizeChange and the protected getters. release runs the base release and
 * then recycles the held frame.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import com.jalnelix.android.lib.media.mediakit.core.source.PictureSource;

/**
 * 视频帧解码器实现
 *
 */
public abstract class VideoFrameDecoder<T extends PictureSource> extends FrameDecoder<VideoFrame> {

    private final int mFrameDurationMs;
    private final T mSource;
    protected VideoFrame videoFrame;
    /**
     * 最大的纹理宽度，如果原始尺寸（{@link T#getWidth()}）比这个值小不会超过
     */
    private int mMaxTextureWidth, mMaxTextureHeight;

    /**
     * The -1 starting values differ from any unset maximum (0), so the first detectTextureSize
     * call always computes the size.
     */
    private int mOldMaxTextureWidth = -1;
    private int mOldMaxTextureHeight = -1;

    /**
     * 实际纹理尺寸
     */
    private int textureWidth;
    private int textureHeight;

    public VideoFrameDecoder(T source, VideoResampleConfig resampleConfig) {
        this.mSource = source;
        mFrameDurationMs = resampleConfig.getFrameDurationMs();
    }

    public int getMaxTextureWidth() {
        return mMaxTextureWidth;
    }

    public void setMaxTextureWidth(int mMaxTextureWidth) {
        this.mMaxTextureWidth = mMaxTextureWidth;
    }

    public int getMaxTextureHeight() {
        return mMaxTextureHeight;
    }

    public void setMaxTextureHeight(int mMaxTextureHeight) {
        this.mMaxTextureHeight = mMaxTextureHeight;
    }

    @Override
    public int getFrameDurationMs() {
        return mFrameDurationMs;
    }

    @Override
    protected int getDurationMs() {
        return mSource.getDurationMs();
    }

    @Override
    public void release() {
        super.release();
        if (videoFrame!=null){
            videoFrame.recycle();
            videoFrame=null;
        }
    }

    @Override
    protected void onRelease() {
    }

    @Override
    protected boolean onAvailable() {
        if (!mSource.isAvailable()) {
            return false;
        }

        // The frame is kept in videoFrame so that onRenderFrame renders into it and release can
        // recycle it.
        videoFrame = VideoFrame.obtain();

        return true;
    }

    @Override
    protected final VideoFrame onRenderFrame() {
        detectTextureSize();
        this.onFrameRender(videoFrame);
        return videoFrame;
    }

    /**
     * Fits the source inside the maximum bounds while keeping its aspect ratio, and only ever
     * scales down. For example, a 1920x1080 source with a 1280x1280 maximum gives ratioX 0.667 and
     * ratioY 1.185, so the smaller ratio of 0.667 yields 1280x720. An unset maximum of 0 gives
     * ratio 0, and a ratio of 1 or more both keep the source size.
     */
    private void detectTextureSize() {
        int newMaxTextureWidth = getMaxTextureWidth();
        int newMaxTextureHeight = getMaxTextureHeight();

        if (newMaxTextureWidth == mOldMaxTextureWidth
                && newMaxTextureHeight == mOldMaxTextureHeight) {
            return;
        }
        mOldMaxTextureWidth = newMaxTextureWidth;
        mOldMaxTextureHeight = newMaxTextureHeight;

        T source = getSource();
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float ratioX = newMaxTextureWidth * 1.0f / sourceWidth;
        float ratioY = newMaxTextureHeight * 1.0f / sourceHeight;
        float ratio = Math.min(ratioX, ratioY);

        int oldTextureWidth = textureWidth;
        int oldTextureHeight = textureHeight;

        if(ratio > 0 && ratio < 1) {
            textureWidth = (int)(sourceWidth * ratio);
            textureHeight = (int)(sourceHeight * ratio);
        } else {
            textureWidth = sourceWidth;
            textureHeight = sourceHeight;
        }

        // The subclass is only notified when the result actually changes; the first computation
        // always differs from the initial 0x0.
        if(oldTextureWidth !=  textureWidth || oldTextureHeight != textureHeight) {
            onTextureSizeChange(textureWidth, textureHeight);
        }

    }

    protected int getTextureHeight() {
        return textureHeight;
    }

    protected int getTextureWidth() {
        return textureWidth;
    }

    protected abstract void onFrameRender(VideoFrame frame);

    protected abstract void onTextureSizeChange(int width, int height);

    public T getSource() {
        return mSource;
    }
}
