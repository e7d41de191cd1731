/*
 * Base track that turns a render-wide time offset into a frame of its own content. frameAt
 * subtracts the start time, adds any seek offset, rejects times outside 0 to the duration, asks
 * the subclass for a frame, stamps it and optionally transforms it. Each instance takes an id from
 * a shared counter, and equality and hashing go by that id. A track yields frames and a non-zero
 * computed duration only while started, and release acts once per start.
 */
package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.v2.frame.Frame;
import com.jalnelix.android.lib.media.mediakit.v2.frame.FrameBuffer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音视频轨道基类
 * <p>
 * 音视频轨道是媒体流的绘制相关的单元
 * <p>
 * T为TrackRender的子类
 * F为 Frame的子类 ,
 * Transform 为TrackTransform的子类
 *
 * @see Track
 */
public abstract class BaseTrack<T extends TrackRender, F extends Frame, Transform extends TrackTransform> implements Track<T, F, Transform> {
    /**
     * Shared by all tracks so each instance gets a distinct id.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();
    //所属渲染器
    private T render;
    //参数
    private Transform transform;
    //渲染帧缓冲
    private FrameBuffer buffer = new FrameBuffer();
    //是否启动了
    private boolean started = false;
    //开始时间
    private long startTime = 0;
    //时长
    private long durationOverride;
    //轨道类型
    private int mediaType;
    //时间偏移
    private long seekOffset = 0;
    //轨道id
    private int[] trackIds = new int[1];

    public BaseTrack(int mediaType) {
        this.mediaType = mediaType;
        trackIds[0] = idCounter.getAndIncrement();
    }

    @Override
    public boolean release() {
        // Returns true only when a started track was released, so callers can tell whether to
        // report it.
        if (started) {
            buffer.clear();
            render = null;
            started = false;
            onRelease();
            if (transform != null) {
                transform.release();
            }
            return true;
        }
        return false;
    }

    @Override
    public final long getStartTime() {
        return startTime;
    }

    @Override
    public final void setStartTime(long startTime) {
        // Negative start times are clamped to 0.
        this.startTime = Math.max(startTime, 0);
    }

    @Override
    public final long getDuration() {
        // A positive override wins; otherwise a started track reports its computed length, never
        // below 0, and an unstarted one reports 0.
        if (durationOverride > 0) {
            return durationOverride;
        }
        if (started) {
            return Math.max(computeDuration(), 0);
        }
        return 0;
    }

    protected abstract long computeDuration();

    protected abstract F createFrame(long relativeTime);

    protected abstract void onRelease();

    @Override
    public final void setDuration(long duration) {
        durationOverride = duration;
    }

    @Override
    public F frameAt(long timeOffset) {
        if (!started) {
            return null;
        }
        if (transform != null) {
            transform.onPreRender(render, timeOffset);
        }

        // Start 2000000, offset 5000000 and seek offset 1000000 give an inner time of 4000000.
        long inTime = (timeOffset - startTime);
        if (seekOffset > 0) {
            inTime += seekOffset;
        }
        // Times before the start or past the duration yield no frame.
        if (inTime < 0 || inTime > getDuration()) {
            return null;
        }
        F frame = createFrame(inTime);
        if (frame != null) {
            //当前轨道显示的时间戳
            frame.setTimestamp(getStartTime() + inTime);
        }
        // The transform sees the render-wide offset and this track's one-element id array.
        if (transform != null && frame != null) {
            //添加特效
            return (F) transform.transform(render, timeOffset, trackIds, frame);
        }
        return frame;
    }

    @Override
    public int getId() {
        return trackIds[0];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only tracks of the same class can be equal, and then by id alone.
        if (o == null || getClass() != o.getClass()) return false;
        Track track = (Track) o;
        return getId() == track.getId();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(trackIds);
    }

}
