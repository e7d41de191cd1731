/*
 * Steps a frame source along its timeline and writes frames into recyclable outputs through apply.
 * Time moves in steps of getFrameInterval and is bounded by the timeline's position, which also
 * serves as the duration. Subclasses fill frames in renderFrame and react in onStart and onStop.
 * Before start or after stop, seek and advance do nothing. Nothing clears the stopped flag, so
 * stop is final.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.RecyclableFrame;
import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 时间轴上数据源的基类
 * @param <T> 输出数据的类型
 */
abstract class Clip<T extends RecyclableFrame> implements FrameProvider<T> {
    /**
     * 所属时间轴
     */
    protected final Timeline timeline;
    /**
     * 当前时间戳
     */
    private int time;
    /**
     * 是否已经开始
     */
    private boolean started;
    /**
     * 是否已经结束
     */
    private boolean finished;
    /**
     * 是否已经停止
     */
    private boolean stopped;
    /**
     * k-v数据
     */
    private final Map<Object, Object> tags = new HashMap<>();

    /**
     * @param timeline 所属时间轴
     */
    public Clip(Timeline timeline) {
        this.timeline = timeline;
    }

    /**
     * 标记开始，回调开始事件
     */
    public final void start() {
        if (started) {
            return;
        }

        started = true;
        onStart();
    }

    /**
     * 跳转到指定时间戳，并对齐到帧间隔
     * @param newTime 目标时间戳
     */
    public final void seek(int newTime) {
        if (!started || stopped) {
            return;
        }

        // Clamps to [0, duration] and floors to a multiple of the frame interval: with interval 40
        // and newTime 130, time becomes 120. getFrameInterval must not return 0, or the division
        // throws ArithmeticException.
        time = MathUtil.clamp(newTime, 0, timeline.getPosition());
        time = time / getFrameInterval() * getFrameInterval();
        finished = false;
    }

    /**
     * 下一帧
     */
    public final void advance() {
        if (!started || stopped) {
            return;
        }
        // Once finished, time stops moving, so it can pass the duration by less than one interval:
        // with duration 100 and interval 40, time steps 40, 80, 120 and finishes at 120.
        if (!finished) {
            time += getFrameInterval();
        }
        if (time >= timeline.getPosition()) {
            finished = true;
        }
    }

    /**
     * 是否已播放时间轴结束
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * 应用更新当前数据源，并回调子类进行相关运算。
     * @param dst 输出
     */
    public final void apply(T dst) {
        if (stopped || !started) {
            // -1 ms marks a frame with no content, before start or after stop.
            dst.setTimeMs(-1);

            return;
        }

        dst.setTimeMs(time);
        // Time is passed relative to the timeline's index, so time 120 with index 40 renders local
        // time 80.
        renderFrame(time - timeline.getIndex(), dst);
    }

    /**
     * 终止Clip，走结束事件
     */
    public final void stop() {
        if (stopped) {
            return;
        }

        stopped = true;
        if (started) {
            onStop();
        }
        // Tags are dropped on stop even if the clip never started, and getTags returns this same
        // map.
        tags.clear();
    }

    public final int getTime() {
        return time;
    }

    public final int getDuration() {
        return timeline.getPosition();
    }

    protected void onStart() {

    }


    /**
     * 子类实现数据运算
     * @param time 当前时间戳
     * @param dst 输出
     */
    protected abstract void renderFrame(int time, T dst);

    public abstract int getFrameInterval();

    protected void onStop() {

    }

    public void putTag(Object key, Object value) {
        tags.put(key, value);
    }

    public void removeTag(Object key) {
        tags.remove(key);
    }

    public Object getTag(Object key) {
        return tags.get(key);
    }

    public Map<Object, Object> getTags() {
        return tags;
    }
}
