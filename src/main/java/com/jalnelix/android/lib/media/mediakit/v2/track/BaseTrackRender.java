/*
 * Base for renders that merge the frames of many tracks at one time. Work posted before prepare
 * waits in one queue and is run inside prepare; work posted afterwards waits in a second queue
 * that each render() call drains before drawing, so track adds and removes happen on the render
 * path. render() fixes the duration for the call, clamps time to it, merges per-track frames
 * through onMergeFrame and the optional render transform, and signals the end once time reaches
 * the duration. release() releases every listed track and then the subclass.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.RunQueue;
import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 渲染器基类
 */
public abstract class BaseTrackRender<T extends Track, F extends SampleFrame, R extends FrameTransform> implements
        TrackRender<T, F, R> {
    private final int trackType;

    /**
     * Tasks posted while not prepared; run once inside prepare().
     */
    private RunQueue prepareQueue = new RunQueue();

    /**
     * Tasks posted after prepare; run at the start of each render() call.
     */
    private RunQueue renderQueue = new RunQueue();

    private boolean prepare = false;

    /**
     * Copy-on-write so that iterations in render and getDuration work on a snapshot and never
     * throw ConcurrentModificationException while tracks are added or removed.
     */
    private List<T> trackList = new CopyOnWriteArrayList<>();

    // 合并轨道列表ID
    private List<Integer> mergeTrackIdList = new ArrayList<>();

    // 合并轨道List
    private List<F> mergeFrameList = new ArrayList<>();

    private TrackRenderStateCallBack renderStateCallBack;

    private R renderTransform;// 帧转换器

    /**
     * A positive value overrides the duration computed from the tracks.
     */
    private volatile long durationUs = 0;

    /**
     * Last duration seen, used to log a single warning when the track set changes the duration.
     */
    private long prepareDuration = 0;

    // int数组需要转换，保持和外部合并track一致
    private int[] tempTrackIds;

    protected void onRenderPrepareSuccess() {
    }

    protected abstract void onRenderPrepare();

    protected abstract void onRenderRelease();

    protected abstract void onRenderEnd();

    protected abstract F onMergeFrame(long timeUs, List<F> sampleFrames);

    public BaseTrackRender(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public synchronized void prepare() {
        // The flag is set before the subclass hook and queue run, so tasks that post more work
        // during prepare go to the render queue.
        if (prepare) return;

        prepare = true;
        // Runs before the queued tasks because those tasks prepare tracks, and video tracks need
        // the context this hook creates.
        onRenderPrepare();
        prepareQueue.run();

        //计算出准备后的Duration
        prepareDuration = getDuration();

        LogUtils.verbose(getRenderName() + " prepare duration " + prepareDuration);

        onRenderPrepareSuccess();

        if (renderStateCallBack != null) {
            renderStateCallBack.onRenderPrepare();
        }
    }

    @Override
    public synchronized void release() {
        // Every listed track is released and reported only when its own release returns true.
        if (prepare) {
            prepare = false;
            prepareQueue.release();
            renderQueue.release();
            mergeFrameList.clear();
            mergeTrackIdList.clear();
            tempTrackIds = null;
            for (T track : trackList) {
                boolean release = track.release();
                if (release && renderStateCallBack != null) {
                    renderStateCallBack.onTrackRelease(track);
                }
            }
            onRenderRelease();
            if (renderTransform != null) {
                renderTransform.onRelease();
            }
        }
    }

    @Override
    public synchronized boolean isPrepared() {
        return prepare;
    }

    @Override
    public void addTrack(T track) {
        // Runs at prepare time or at the next render, never on the caller's thread directly,
        // unless the caller is already inside one of those.
        post(() -> {
            // Adding a track that is already listed does nothing.
            if (ListUtils.contains(trackList, track)) {
                return;
            }
            track.prepare(BaseTrackRender.this);
            if (track.isValidTrack()) {
                ListUtils.add(trackList, track);
                if (renderStateCallBack != null) {
                    renderStateCallBack.onTrackPrepare(track);
                }
            } else {
                // A track that failed to prepare is released and never listed.
                track.release();// 准备失败则释放轨道
            }
        });
    }

    @Override
    public void removeTrack(T track) {
        // Only a track that was actually in the list is released and reported.
        post(() -> {
            boolean removed = ListUtils.remove(trackList, track);
            if (removed) {
                boolean release = track.release();
                if (release && renderStateCallBack != null) {
                    renderStateCallBack.onTrackRelease(track);
                }
            }
        });
    }

    @Override
    public void setRenderStateCallBack(TrackRenderStateCallBack stateCallBack) {
        this.renderStateCallBack = stateCallBack;
    }

    @Override
    public void setFrameTransform(R transform) {
        this.renderTransform = transform;
    }

    @Override
    public F render(long timeUs) {
        // An unprepared render returns null and drains no queue.
        if (!isPrepared()) {
            LogUtils.warn(getRenderName() + " is not prepared,not can render");
            return null;
        }
        if (renderTransform != null) {
            renderTransform.onPreFrameTransform(this, timeUs);
        }
        // run添加队列的任务
        renderQueue.run();
        // Queued tasks that just ran may have changed the tracks, so the duration is fixed once
        // per frame. A change is logged once.
        final long finalDuration = getDuration();// 先锁定本次渲染的Duration
        if (prepareDuration != finalDuration) {
            LogUtils.warn(getRenderName() + " duration change " + finalDuration);
            prepareDuration = finalDuration;
        }
        // Time is clamped to the duration. With duration 10,000,000 and timeUs 12,000,000 the
        // frame is taken at 10,000,000 and the end is signalled.
        final long finalTimeUs = Math.min(timeUs, finalDuration);
        F frame = acquireFrame(finalTimeUs);
        // The end fires on every call at or past the duration, and at any time when the duration
        // is 0 (for example with no tracks).
        if (finalTimeUs >= finalDuration) {
            onRenderEnd();
            if (renderStateCallBack != null) {
                renderStateCallBack.onRenderEnd();
            }
        }
        return frame;
    }

    protected F acquireFrame(long timeUs) {
        // The lists are reused across calls, so the list passed to onMergeFrame is only valid
        // until the next render.
        mergeFrameList.clear();
        mergeTrackIdList.clear();
        for (T track : trackList) {
            F frame = (F) track.acquireFrame(timeUs);
            if (frame != null) {
                ListUtils.add(mergeTrackIdList, track.getTrackId());
                ListUtils.add(mergeFrameList, frame);
            }
        }
        // The id array is reallocated only when the number of contributing tracks changes; ids
        // follow the same order as the frames.
        if (tempTrackIds == null || tempTrackIds.length != ListUtils.size(mergeTrackIdList)) {
            tempTrackIds = new int[mergeTrackIdList.size()];
        }
        for (int i = 0; i < mergeTrackIdList.size(); i++) {
            tempTrackIds[i] = mergeTrackIdList.get(i);
        }
        // The subclass merges whatever frames arrived, including none.
        F frame = onMergeFrame(timeUs, mergeFrameList);
        if (renderTransform != null && frame != null) {
            frame = (F) renderTransform.onFrameTransform(this, timeUs, tempTrackIds, frame);
        }
        return frame;
    }

    @Override
    public final long getDuration() {
        // An explicit positive duration wins; otherwise it is the latest track end. Tracks at 0 +
        // 5s and 3s + 4s give 7s.
        if (durationUs > 0) {
            return durationUs;
        }
        long duration = 0;
        if (isPrepared()) {
            for (T track : trackList) {
                duration = Math.max(track.getStartTime() + track.getDuration(), duration);
            }
        }
        return duration;
    }

    @Override
    public final void setDuration(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public T getTrack(int trackId) {
        for (T track : trackList) {
            if (track.getTrackId() == trackId) {
                return track;
            }
        }
        return null;
    }

    @Override
    public List<T> getTrackList() {
        return trackList;
    }

    @Override
    public String getRenderName() {
        return Track.getTrackName(trackType) + "render";
    }

    @Override
    public void runOnPrepare(Runnable runnable) {
        prepareQueue.post(runnable);
    }

    @Override
    public void runOnRender(Runnable runnable) {
        renderQueue.post(runnable);
    }

    @Override
    public synchronized void post(Runnable runnable) {
        // Synchronized with prepare, so a task is never lost between the two queues while prepare
        // switches the flag.
        if (!isPrepared()) {
            runOnPrepare(runnable);
        } else {
            runOnRender(runnable);
        }
    }
}
