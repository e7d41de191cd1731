/*
 * Video render base that owns an EGL context for the lifetime of its preparation and holds the
 * canvas size, background color, clip flag and frame rate. The context is created before the
 * queued tracks are prepared and released after all tracks, with a subclass hook just before it
 * goes. A positive width and height must be set before prepare.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLContext;

public abstract class VideoTrackRender extends BaseTrackRender<VideoTrack, VideoFrame, VideoFrameTransform> {
    /**
     * Created in onRenderPrepare and cleared in onRenderRelease; video tracks read it while
     * preparing.
     */
    private EglContext eglContext;

    private volatile int height;                   // 渲染画布尺寸
    private volatile int width;

    private int backgroundColor = 0; // 视频画布背景颜色
    private boolean clipTexture = true;             // 画布区域裁剪

    private int frameRate = 30;

    public VideoTrackRender() {
        super(Track.VIDEO_TYPE);
    }

    @Override
    protected void onRenderPrepare() {
        // Created here so it exists before the prepare queue runs the posted addTrack tasks.
        eglContext = new GLContext();
    }

    @Override
    protected void onRenderPrepareSuccess() {
        super.onRenderPrepareSuccess();
        // Checked only after the tracks are prepared and the prepare flag is set, so a missing
        // size throws from prepare() with the render already marked prepared.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("VideoTrackRender width or height must not set <=0");
        }
    }

    @Override
    protected void onRenderRelease() {
        // Subclasses get their hook while the context is still alive.
        onEglContextRelease();
        if (eglContext != null) {
            eglContext.release();
            eglContext = null;
        }
    }

    protected void onEglContextRelease() {
        // EGL环境释放前回调
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        // Zero and negative sizes are ignored and the old value is kept.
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

    public void setTextureClip(boolean clip) {
        this.clipTexture = clip;
    }

    public boolean textureNeedClip() {
        return clipTexture;
    }

    public EglContext getEglContext() {
        return eglContext;
    }

    @Override
    protected VideoFrame acquireFrame(long timeUs) {
        return super.acquireFrame(timeUs);
    }

    protected int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * 设置视频渲染背景颜色
     */
    public void setBackgroundColor(int color) {
        // Posted, so the color takes effect at prepare or at the start of the next render rather
        // than at once.
        post(() -> this.backgroundColor = color);
    }

    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public long getFrameInterval() {
        // Microseconds between frames: at the default 30 fps, 1,000,000 / 30 = 33333 µs.
        return 1000L * 1000L / frameRate;
    }
}
