/*
 * Video mixing render that creates a DefaultRenderOutput on prepare, demands a positive width and
 * height by the end of prepare, and releases the output after the beforeRelease hook. The frame
 * duration comes from a rate of 30 frames per second.
 */
package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.v2.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.output.DefaultRenderOutput;
import com.jalnelix.android.lib.media.mediakit.v2.output.RenderOutput;

/**
 * 视频渲染器
 *
 * @see TrackRender
 */
public abstract class VideoTrackRender extends BaseTrackRender {
    //渲染大小
    private volatile int width, height;
    private RenderOutput output;
    //角度
    private int rotation = 0;
    private boolean enabled = true;
    //帧率
    private int frameRate = 30;

    public VideoTrackRender() {
        super(Track.TRACK_VIDEO);
    }

    @Override
    protected void onPrepare() {
        // Runs inside prepare before onPrepared and the listener, so the output already exists for
        // them.
        output = new DefaultRenderOutput();
    }

    /**
     * 准备完成后触发的接口
     * <p>
     * 此时可以检查宽和高是否为大于0
     */
    @Override
    protected void onPrepared() {
        super.onPrepared();
        // The exception leaves the render marked prepared, so a repeat prepare returns early until
        // release is called.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("VideoTrackRender width or height must not set <=0");
        }
    }

    @Override
    protected void onRelease() {
        // 释放资源
        beforeRelease();
        if (null != output) {
            output.release();
            output = null;
        }
    }

    protected void beforeRelease() {
    }

    public void setHeight(int height) {
        // Non-positive values are ignored and the previous size kept.
        if (height <= 0) {
            return;
        }
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        if (width <= 0) {
            return;
        }
        this.width = width;
    }

    public RenderOutput getOutput() {
        return output;
    }

    @Override
    protected VideoFrame buildFrame(long time) {
        // Narrows the mixed frame to VideoFrame.
        return (VideoFrame) super.buildFrame(time);
    }

    /**
     * Integer microseconds: 1000000 / 30 gives 33333.
     */
    @Override
    public long getFrameDuration() {
        // 1s / 帧率
        return 1 * 1000 * 1000 / frameRate; // 1000000
    }
}
