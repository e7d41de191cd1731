/*
 * Shared base for every renderable track. A render hands itself to prepare(), which checks the
 * type, lets the subclass open its source, and then runs any tasks queued with runOnPrepare.
 * acquireFrame maps render time to source time through the start offset and the cut start,
 * range-checks it against the duration, fetches the frame from the subclass, stamps it with the
 * render time, and passes it through the optional per-track transform. release() undoes prepare
 * and returns true only for a prepared track.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.RunQueue;
import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 所有可渲染轨道基类
 */
public abstract class BaseTrack<T extends TrackRender, F extends SampleFrame, Transform extends FrameTransform>
        implements Track<T, F, Transform> {
    /**
     * Process-wide counter: each constructed track takes the next value, starting at 0, so ids
     * never repeat among tracks in one process.
     */
    private static final AtomicInteger TRACK_ID_NEXT = new AtomicInteger();

    private int trackType;                                  // 轨道种类
    /**
     * The id is kept in a one-element array so the same int[] can be passed to the transform as
     * the list of contributing track ids.
     */
    private int[] trackIds = new int[1];                    // 轨道ID
    private long startTimeUs;                               // 轨道-数据开始时间
    private long cutStartTime;                              // 轨道-数据裁切开始时间
    private long durationUs;                                // 轨道持续时间, 默认轨道直接拿数据源持续时间
    private DataSource dataSource;                          // 轨道数据源
    private T trackRender;                                  // 渲染器
    private Transform trackTransform;// 帧转换器
    private RunQueue runQueue = new RunQueue();

    @Override
    public final long getStartTime() {
        return startTimeUs;
    }

    private boolean prepare;                                // 轨道可渲染
    protected abstract boolean onPrepare();

    protected abstract void onRelease();

    protected abstract F getSourceFrame(long trackTimeUs);

    protected abstract long getSourceDuration();

    public BaseTrack(int trackType) {
        this.prepare = false;
        this.startTimeUs = 0;
        this.trackType = trackType;
        trackIds[0] = TRACK_ID_NEXT.getAndIncrement();
    }

    @Override
    public boolean prepare(T render) {
        // A null render, or one of another type (for example a video render given to an audio
        // track), is rejected before any state changes.
        if (render == null || render.getTrackType() != trackType) {
            LogUtils.warn("trackRender is not valid");
            return false;
        }

        // A second prepare on an already prepared track returns false rather than true.
        if (prepare) {
            return false;
        }

        // The render must be stored before onPrepare, because subclasses read it there (the video
        // track takes the EGL context from it).
        this.trackRender = render;
        this.prepare = onPrepare();

        if (prepare) {
            // Queued tasks run only after a successful onPrepare; on failure they stay queued.
            runQueue.run();
        }

        return prepare;
    }

    @Override
    public boolean release() {
        // Order matters: the queue is dropped and the render is cleared before onRelease, so
        // subclasses see a null render during their own release.
        if (prepare) {
            runQueue.release();
            trackRender = null;
            prepare = false;
            onRelease();
            if (trackTransform != null) {
                trackTransform.onRelease();
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setStartTime(long startTimeUs) {
        // Negative start times are clamped to 0.
        this.startTimeUs = Math.max(startTimeUs, 0);
    }

    @Override
    public final DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public final void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public final long getDuration() {
        // An explicit positive duration wins. Otherwise the source duration is used once the track
        // is prepared, with negatives reported as 0.
        if (durationUs > 0) {
            return durationUs;
        }
        if (prepare) {
            long sourceDuration = getSourceDuration();
            return sourceDuration > 0 ? sourceDuration : 0;
        }
        return 0;
    }

    @Override
    public final void setDuration(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public F acquireFrame(long timeUs) {
        if (!prepare) return null;

        if (trackTransform != null) {
            // The pre-transform notice is sent on every call, even when the time turns out to be
            // out of range and no frame is returned.
            trackTransform.onPreFrameTransform(trackRender, timeUs);
        }

        // Render time is turned into source time. With start 2,000,000, cut start 1,000,000 and
        // timeUs 3,000,000, the source is asked for 3,000,000 - 2,000,000 + 1,000,000 = 2,000,000
        // µs.
        long useTimeUs = timeUs - startTimeUs;

        // 加上裁切起始时间，换算为数据源时间
        if (cutStartTime > 0) {
            useTimeUs += cutStartTime;
        }
        // The source time, including the cut offset, is checked against getDuration(); times
        // before the track start give negative values and return null.
        if (useTimeUs < 0 || useTimeUs > getDuration()) {
            return null;
        }
        F frame = getSourceFrame(useTimeUs);
        if (frame != null) {
            // Presentation time is the render time; with the numbers above that is 3s.
            frame.setPresentationTime(timeUs);
        }
        if (trackTransform != null && frame != null) {
            // The transform sees the render time and this track's single-id array, and its
            // returned frame replaces the original.
            frame = (F) trackTransform.onFrameTransform(trackRender, timeUs, trackIds, frame);
        }
        return frame;
    }

    @Override
    public long getCutStartTime() {
        return cutStartTime;
    }

    @Override
    public void setCutStartTime(long cutStartTime) {
        this.cutStartTime = cutStartTime;
    }

    @Override
    public void setFrameTransform(Transform transform) {
        this.trackTransform = transform;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public int getTrackId() {
        return trackIds[0];
    }

    @Override
    public String getTrackName() {
        return Track.getTrackName(trackType) + "track:" + getTrackId();
    }

    @Override
    public T getTrackRender() {
        return trackRender;
    }

    @Override
    public void runOnPrepare(Runnable runnable) {
        runQueue.post(runnable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Track baseTrack = (Track) o;
        return getTrackId() == baseTrack.getTrackId();
    }

    @Override
    public int hashCode() {
        // Hashes the same single id that equals compares, so equal tracks share a hash.
        return Arrays.hashCode(trackIds);
    }

    @Override
    public boolean isValidTrack() {
        return prepare;
    }
}
