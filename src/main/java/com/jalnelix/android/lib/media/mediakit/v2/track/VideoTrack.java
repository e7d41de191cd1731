/*
 * Base for video tracks: fixes the type to video and declares the layout setters (position, clip,
 * rotation, background). Its no-argument prepare hook is sealed and forwards to a form that takes
 * the owning render's EGL context, so every video track prepares against the render's GL
 * environment.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import android.media.MediaFormat;
import android.util.Range;

import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.MediaMetaData;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;

public abstract class VideoTrack extends BaseTrack<VideoTrackRender, VideoFrame, VideoFrameTransform> {
    public VideoTrack() {
        super(Track.VIDEO_TYPE);
    }

    /**
     * 是否准备成功
     */
    protected abstract boolean onPrepare(EglContext eglContext);

    /**
     * 获取当前渲染的视频格式
     */
    public abstract MediaFormat getTrackFormat();

    /**
     * 获取当前渲染的多媒体信息
     */
    public abstract MediaMetaData getMediaMetaData();

    /**
     * 是否准备成功
     */
    @Override
    protected final boolean onPrepare() {
        // BaseTrack.prepare stores the render before calling this, so the render here is the one
        // being prepared against.
        VideoTrackRender renderer = getTrackRender();
        EglContext eglContext = renderer.getEglContext();
        // The context exists only between the render's prepare and release; preparing a track
        // outside that window throws instead of returning false.
        if (eglContext == null || eglContext.isRelease()) {
            throw new IllegalStateException(renderer.getRenderName() + " of eglContext is not valid");
        }
        return onPrepare(eglContext);
    }

    /**
     * 获取视频宽度
     */
    public abstract int getVideoWidth();

    /**
     * 获取视频高度
     */
    public abstract int getVideoHeight();

    /**
     * 设置视频显示背景颜色
     */
    public abstract void setBackgroundColor(int color);

    /**
     * 设置渲染裁剪范围
     */
    public abstract void setClipRange(Range[] ranges);

    /**
     * 设置渲染位置，基于渲染容器
     */
    public abstract void setFramePosition(float left, float right, float top, float bottom);

    /**
     * 设置渲染位置，基于渲染容器
     */
    public abstract void setFramePosition(float frameLeft, float frameTop, float frameWidth, float frameHeight, float targetWidth, float targetHeight);

    /**
     * 设置渲染位置，基于渲染容器
     */
    public abstract void setFramePosition(float[] vertices);

    /**
     * 设置渲染旋转角度
     */
    public abstract void setRotation(int rotation);
}
