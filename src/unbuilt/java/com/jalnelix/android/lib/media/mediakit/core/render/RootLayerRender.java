/*
 * Drives frame-by-frame playback over a RootLayer. prepare must be called once before seekFrame,
 * nextFrame and renderFrame have any effect, and after release they do nothing. The current time
 * moves in steps of getFrameDurationMs, bounded by the root's measured duration. The end flag
 * tells callers when the last frame has been reached. A key–value parameter map is kept alongside
 * for subclasses and callers, and it is emptied on release.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.Frame;
import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

abstract class RootLayerRender<T extends Frame> {

    protected final RootLayer mRootLayer;

    private int mCurrentTimeMs;

    private boolean mPrepare;
    private boolean mEnd;
    private boolean mRelease;

    private final Map<Object, Object> mParamMap = new HashMap<>();

    public RootLayerRender(RootLayer rootLayer) {
        this.mRootLayer = rootLayer;
    }

    public final void prepare() {
        if (mPrepare) {
            return;
        }
        mPrepare = true;
        onPrepare();
    }

    /**
     * 移动到某一帧
     *
     * @param timeMs 要移动到的目标帧的时间， [0,](单位：毫秒)
     */
    public final void seekFrame(int timeMs) {
        if (!mPrepare || mRelease) {
            return;
        }
        int frameDurationMs = getFrameDurationMs();
        timeMs = MathUtil.clamp(timeMs, 0, mRootLayer.getMeasureDurationMs());
        // The time is snapped down to a frame boundary, so getFrameDurationMs must be positive; 0
        // would throw ArithmeticException. Example: with 40 ms frames, 1015 becomes 1000.
        timeMs = (timeMs / frameDurationMs) * frameDurationMs;
        this.mCurrentTimeMs = timeMs;
        mEnd = false;
    }

    /**
     * 下一帧
     */
    public final void nextFrame() {
        if (!mPrepare || mRelease) {
            return;
        }
        // Once the end is reached, further calls leave the time unchanged. Example: duration 1000,
        // 40 ms frames: 960 advances to 1000, and the end flag is set.
        if (!mEnd) {
            this.mCurrentTimeMs += getFrameDurationMs();
        }
        if (mCurrentTimeMs >= mRootLayer.getMeasureDurationMs()) {
            mEnd = true;
        }
    }

    /**
     * @return 是否到达最后一帧
     */
    public final boolean isEndFrame() {
        return mEnd;
    }

    /**
     * 渲染当前帧
     */
    public final void renderFrame(T frame) {
        if (mRelease || !mPrepare) {
            // -1 marks a frame that was not rendered because the renderer is unprepared or
            // released.
            frame.setTimeMs(-1);
            return;
        }
        frame.setTimeMs(mCurrentTimeMs);
        // The frame is stamped with the playback time, but the subclass renders at a time relative
        // to the root layer's start.
        onRenderFrame(mCurrentTimeMs - mRootLayer.getStartTimeMs(), frame);
    }

    protected abstract void onRenderFrame(int timeMs, T frame);

    public final void release() {
        if (mRelease) {
            return;
        }
        mRelease = true;
        // onRelease runs only if onPrepare did, so a subclass never frees resources it never set
        // up.
        if (mPrepare) {
            onRelease();
        }
        mParamMap.clear();
    }

    protected void onPrepare() {

    }

    protected void onRelease() {

    }

    /**
     * @return 当前显示的时间
     */
    public final int getCurrentTimeMs() {
        return mCurrentTimeMs;
    }

    /**
     * @return 一个完整周期的播放时长
     */
    public final int getDurationMs() {
        return mRootLayer.getMeasureDurationMs();
    }

    /**
     * @return 获取完整一帧的时长
     */
    public abstract int getFrameDurationMs();

    /**
     * @return 是否退出播放状态
     */
    public final boolean isRelease() {
        return mRelease;
    }

    /**
     * 获取根图层
     *
     * @return 根图层，可通过它来控制播放过程中的资源
     */
    public final RootLayer getRootLayer() {
        return mRootLayer;
    }

    public void putParam(Object key, Object object) {
        mParamMap.put(key, object);
    }

    public void removeParam(Object key) {
        mParamMap.remove(key);
    }

    public boolean containParam(Object key) {
        return mParamMap.containsKey(key);
    }

    public Object getParam(Object key) {
        return mParamMap.get(key);
    }

    public Map<Object, Object> getParamMap() {
        return mParamMap;
    }
}
