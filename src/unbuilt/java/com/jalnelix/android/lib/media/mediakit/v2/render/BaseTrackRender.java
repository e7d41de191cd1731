/*
 * Mixes frames from several tracks at a given time into one output frame. prepare runs once until
 * release, reading the duration and notifying the listener; renderFrame clamps the requested time
 * to the longest track end, gathers each track's frame at that time, lets the subclass compose
 * them, applies the optional transform, and reports completion when the clamp is reached. The
 * duration is the largest track start plus duration unless a positive override is set.
 */
package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.v2.frame.Frame;
import com.jalnelix.android.lib.media.mediakit.v2.frame.FrameBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通过时间戳从 一个或多个轨道 获取帧并混合在一起
 * <p>
 * Track通过TrackRender获取当前时间戳的帧，进行混合并渲染输出
 * <p>
 * T为Track的子类Track
 * F为 Frame的子类 ,
 * R 为TrackTransform的子类
 *
 * @see TrackRender
 */

public abstract class BaseTrackRender<T extends Track, F extends Frame, R extends TrackTransform> implements TrackRender<T, F, R> {
    //对应的渲染器事件回调
    private TrackRender.Listener listener;
    //轨道内容加载完成
    private boolean prepared = false;
    //渲染帧缓冲
    private FrameBuffer buffer = new FrameBuffer();
    //缓存轨道内的帧
    private FrameBuffer pendingBuffer = new FrameBuffer();
    //渲染参数
    private R transform;
    //支持多轨道混音器，轨道不一定在开始的时候添加。 故设计为CopyOnWriteArrayList
    private List<T> tracks = new CopyOnWriteArrayList<>();
    //轨道id列表
    private List<Integer> trackIdList = new ArrayList<>();
    /**
     * Rebuilt on each buildFrame call; holds only non-null track frames, in track order.
     */
    private List<F> frames = new ArrayList<>();
    /**
     * Ids of the tracks that gave a frame last time, index-aligned with frames.
     */
    private int[] trackIds;
    //当前的时长
    private long lastDuration = 0L;
    //类型
    private final int mediaType;
    //是否手动设置时长来防止停止
    private volatile long durationOverride = 0;

    public BaseTrackRender(int mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public synchronized void prepare() {
        // A second prepare before release is ignored.
        if (prepared) {
            return;
        }
        // Set before getDuration runs, so the duration read below sums the tracks instead of
        // returning 0.
        prepared = true;
        onPrepare();
        buffer.reset();
        lastDuration = getDuration();
        LogUtils.verbose(getLogTag() + " prepare duration " + lastDuration);

        onPrepared();
        if (listener != null) {
            listener.onPrepared();
        }
    }

    @Override
    public synchronized void release() {
        // Only a prepared render releases; tracks whose release returns true are passed to
        // onTrackReleased.
        if (prepared) {
            prepared = false;
            //清除FrameBuffer
            buffer.clear();
            pendingBuffer.clear();
            frames.clear();
            trackIdList.clear();
            trackIds = null;
            for (T track : tracks) {
                if (track.release() && listener != null) {
                    listener.onTrackReleased(track);
                }
            }
            onRelease();
            if (transform != null) {
                transform.release();
            }

        }
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    @Override
    public F renderFrame(long time) {
        // Without prepare nothing is rendered and null is returned.
        if (!isPrepared()) {
            LogUtils.warn(getLogTag() + " is not prepared,not can render");
            return null;
        }
        if (transform != null) {
            transform.onPreRender(this, time);
        }
        pendingBuffer.reset();
        //计算当前音轨或者视频轨的最大时长
        long duration = getDuration();
        // The change is only logged; the new value is used for this call.
        if (lastDuration != duration) {
            LogUtils.warn(getLogTag() + " duration change " + duration);
            lastDuration = duration;
        }
        // 避免时间余量
        long last = Math.min(time, duration);
        // The time was clamped to the duration, e.g. a request at 12000000 with a 10000000
        // duration builds the frame at 10000000 and then reports completion.
        F result = buildFrame(last);
        //判断是否到了最后一帧
        if (last >= duration) {
            // Fires on every call at or past the end, not just the first; with no tracks the
            // duration is 0, so every call completes.
            onEndReached();
            if (listener != null) {
                listener.onCompleted();
            }
        }
        return result;
    }

    /**
     * 这是 一个模板方法  当前混合在一起的帧
     *
     * @param time
     * @return
     */
    protected synchronized F buildFrame(long time) {
        // Synchronized because the shared frame and id lists are rebuilt on each call.
        frames.clear();
        trackIdList.clear();
        for (T track : tracks) {
            F frame = (F) track.frameAt(time);
            if (frame != null) {
                //满足条件的加入
                ListUtils.add(trackIdList, track.getId());
                ListUtils.add(frames, frame);
            }
        }
        //检查当前轨道的id列表数组长度是否相等
        if (null == trackIds || !(trackIds.length == ListUtils.size(trackIdList))) {
            // A new array is made only when the contributing-track count differs; otherwise the
            // old one is overwritten in place before the transform receives it.
            trackIds = new int[trackIdList.size()];
        }
        for (int i = 0; i < trackIdList.size(); i++) {
            trackIds[i] = trackIdList.get(i);
        }
        // The subclass mixes the gathered frames; with no track in range the list is empty.
        F result = composeFrame(time, frames);
        if (transform != null && result != null) {
            result = (F) transform.transform(this, time, trackIds, result);
        }
        return result;
    }

    protected abstract void onEndReached();

    /**
     * 准备完成
     */
    protected void onPrepared() {

    }

    protected abstract void onPrepare();

    protected abstract void onRelease();

    /**
     * 混合当前得Frame
     *
     * @param time
     * @param frames
     * @return
     */
    protected abstract F composeFrame(long time, List<F> frames);

    @Override
    public final long getDuration() {
        // A positive override fixes the duration; otherwise an unprepared render reports 0.
        if (durationOverride > 0) {
            return durationOverride;
        }
        long duration = 0;
        if (isPrepared()) {
            //取出最大时长
            for (T track : tracks) {
                // Tracks at 0 lasting 5000000 and at 3000000 lasting 4000000 give 7000000.
                duration = Math.max(track.getStartTime() + track.getDuration(), duration);
            }
        }
        return duration;
    }

    @Override
    public final void setDuration(long duration) {
        this.durationOverride = duration;
    }

    @Override
    public List<T> getTracks() {
        return tracks;
    }

    public String getLogTag() {
        // Gives audiorender or videorender, or unknownrender for any other type.
        return Track.typeName(mediaType) + "render";
    }

}
