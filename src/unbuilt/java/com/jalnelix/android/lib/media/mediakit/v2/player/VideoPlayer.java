/*
 * Plays a video track by drawing each rendered frame's texture through a list of renderers, one
 * per SurfaceTexture. BasePlayer's loop hands each frame to renderFrame. renderFrame may pass the
 * frame through a frame filter, then gives every renderer the texture, size, rotation and surface
 * before attaching it and drawing. onPlayProgress paces the loop by sleeping until one frame
 * interval has passed since the previous frame, and seek, resume and stop reset that clock.
 * Renderers are created and released per SurfaceTexture, and all of them are released when
 * playback stops.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.graphics.SurfaceTexture;

import com.jalnelix.android.lib.media.mediakit.FrameProcessor;
import com.jalnelix.android.lib.media.mediakit.v2.frame.FrameSource;
import com.jalnelix.android.lib.media.mediakit.v2.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.track.Track;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrackRender;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Desc 帧模式播放器能力
 */
public class VideoPlayer extends BasePlayer<VideoTrackRender, Track, VideoFrame> implements TextureRenderHost {

    // 默认播放时帧同步的间隔时间
    protected static long defaultFrameIntervalUs = 1000_000L / 25;

    // 上一次刷新帧率的时间
    protected long lastFrameTimeUs;

    // 提供渲染的宽高比
    private FrameSource aspectRatioSource;

    // 帧过滤器
    private FrameProcessor frameFilter;

    // 渲染角度
    private int rotation;

    // 渲染器列表，每个SurfaceTexture对应一个渲染器
    private List<FrameRenderer> renderers = new CopyOnWriteArrayList<>();

    protected VideoPlayer() {
        super(null);
    }

    /**
     * 返回播放渲染的时间戳
     *
     * @return 渲染的时间戳
     */
    @Override
    public long getPresentationTime() {
        return super.getPresentationTime();
    }

    /**
     * 获取当前的播放的状态
     *
     * @return 播放器状态
     */
    @Override
    public int getState() {
        return super.getState();
    }

    /**
     * 接收解码到的帧
     *
     * @param timeUs PTS时间戳
     * @param frame  包含的帧数据
     */
    @Override
    protected void onFrameProcess(long timeUs, VideoFrame frame) {
        renderFrame(timeUs, frame);
    }

    /**
     * track渲染器被初始化时调用
     *
     * @param videoTrackRender 实际的渲染器实现
     */
    @Override
    protected void onPrepareTrackRender(VideoTrackRender videoTrackRender) {
        prepareTrackRender(videoTrackRender);
    }

    /**
     * 准备track渲染器
     *
     * @param videoTrackRender 渲染的实际实现
     */
    protected void prepareTrackRender(VideoTrackRender videoTrackRender) {
        super.onPrepareTrackRender(videoTrackRender);
        configureTrackSize();
    }

    /**
     * 进行帧的最终渲染
     *
     * @param timeUs PTS时间戳
     * @param frame  实际要渲染的帧数据
     */
    protected void renderFrame(long timeUs, VideoFrame frame) {
        int textureId = frame.getTextureId();
        // Frames with a negative texture id are dropped without touching the renderers.
        if (textureId < 0) {
            return;
        }

        Iterator<FrameRenderer> iterator = renderers.iterator();
        // 先进行滤镜的处理
        if (frameFilter != null) {
            // The filtered texture replaces the frame's own for every renderer, while the frame's
            // width and height are still what the renderers get as input size.
            textureId = frameFilter.process(textureId, frame.getWidth(), frame.getHeight(), timeUs);
        }

        // 实际的渲染流程
        while (iterator.hasNext()) {
            FrameRenderer renderer = iterator.next();
            renderer.setTextureId(textureId);
            renderer.setSize(frame.getWidth(), frame.getHeight());
            renderer.setRotation(rotation);
            // The surface is set every frame, but the renderer only clears its failed-setup mark
            // when the surface actually differs.
            renderer.setSurface(getTrackRender().getSurface());
            // attach binds a renderer to the thread calling onFrameProcess the first time setup
            // succeeds and does nothing after that; init then draws the frame.
            renderer.attach();
            renderer.init();
        }
    }

    /**
     * 播放时的进度回调处理，按帧间隔休眠以同步播放速度
     *
     * @param nowTimeUs 当前渲染的帧PTS时间
     */
    @Override
    protected void onPlayProgress(long nowTimeUs) {
        super.onPlayProgress(nowTimeUs);
        // A reset clock, 0 or -1, just records the current time, so the first frame after start,
        // seek or resume is not delayed.
        if (lastFrameTimeUs <= 0) {
            lastFrameTimeUs = System.nanoTime() / 1000;
        } else {
            // With a 40_000 us interval, last at 1_000_000 and now at 1_015_000, the wait is
            // 25_000 us: the thread sleeps 25 ms and last becomes 1_040_000, keeping an even
            // cadence. A frame that is already late resets last to now instead of catching up.
            long targetTimeUs = lastFrameTimeUs + getTrackRender().getFrameInterval();
            long waitTimeUs = targetTimeUs - (System.nanoTime() / 1000);
            if (waitTimeUs > 0) {
                try {
                    // Only whole milliseconds are slept, so a wait under 1_000 us sleeps 0 ms.
                    Thread.sleep(waitTimeUs / 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                lastFrameTimeUs = targetTimeUs;
            } else {
                lastFrameTimeUs = System.nanoTime() / 1000;
            }
        }
    }

    /**
     * 当进行SEEK操作时，重置同步时间
     *
     * @param timeUs seek的目标时间戳
     */
    @Override
    protected void onPlaySeekTo(long timeUs) {
        lastFrameTimeUs = -1L;
    }

    /**
     * 播放恢复时，需要重置同步时间
     */
    @Override
    protected void onPlayResume() {
        lastFrameTimeUs = -1L;
    }

    /**
     * 播放停止时释放所有渲染器并重置同步时间
     */
    @Override
    protected void onPlayStop() {
        // Renderers are released but kept in the list, and a later renderFrame calls attach on
        // them again, which can set them up anew.
        for (FrameRenderer renderer : renderers) {
            renderer.release();
        }
        lastFrameTimeUs = -1L;
    }

    /**
     * Sets what gives the render's aspect ratio; it must be set before prepare while the render
     * width is unset.
     */
    public void setAspectRatioSource(FrameSource aspectRatioSource) {
        this.aspectRatioSource = aspectRatioSource;
    }

    /**
     * 配置渲染轨道的渲染大小信息
     */
    private void configureTrackSize() {
        VideoTrackRender videoTrackRender = getTrackRender();
        if (videoTrackRender != null && videoTrackRender.getWidth() <= 0) {
            videoTrackRender.setWidth(720);
            // The width is fixed at 720 and the height is the ratio times 720, rounded down to an
            // even number. For example, a ratio of 0.5625 gives 202.5, truncated to 202, times 2
            // is 404.
            videoTrackRender.setHeight((int) (aspectRatioSource.getAspectRatio() * 720.0f / 2.0f) * 2);
        }
    }

    /**
     * 设置渲染的播放监听器
     *
     * @param playProcessListener 监听器的回调
     */
    @Override
    public void setPlayProcessListener(PlayerControl.PlayProcessListener playProcessListener) {
        super.setPlayProcessListener(playProcessListener);
    }

    // Implementation TextureRenderHost Method
    // ---------------------------------------------------------------------------------------------

    @Override
    public FrameRenderer createRenderer(SurfaceTexture surfaceTexture) {
        for (FrameRenderer renderer : renderers) {
            // Renderers are matched by the identity of the SurfaceTexture, so asking twice for the
            // same one returns the same renderer.
            if (renderer.getTag() == surfaceTexture) {
                return renderer;
            }
        }
        FrameRenderer renderer = new LooperRenderer();
        renderer.setTag(surfaceTexture);
        renderers.add(renderer);
        return renderer;
    }

    @Override
    public void releaseRenderer(SurfaceTexture surfaceTexture) {
        // The copy-on-write list lets matching renderers be removed while iterating, and each
        // match is released before its removal.
        for (FrameRenderer renderer : renderers) {
            if (renderer.getTag() == surfaceTexture) {
                renderer.release();
                renderers.remove(renderer);
            }
        }
    }

    @Override
    protected void onPlayPrepare() {
    }

    @Override
    public String toString() {
        // BasePlayer's seek handling checks toString for "Audio", and this value takes the branch
        // where a seek always moves the clock.
        return "SampleVideoPlayer";
    }
}
