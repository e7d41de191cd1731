/*
 * Common contract for tracks, with helpers that map the integer track types to names and derive a
 * type from a MIME string. A track is prepared by a render of its own type, answers acquireFrame
 * with its frame at a render time, and is released by that render.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;

/**
 * 所有可渲染轨道
 */
public interface Track<T extends TrackRender, F extends SampleFrame, Transform extends FrameTransform> {
    String VIDEO_NAME = "video";
    String AUDIO_NAME = "audio";
    String UNKNOWN_NAME = "unknown";
    int UNKNOWN_TYPE = 0;
    int AUDIO_TYPE = 1;                 // 当前持有音频格式
    int VIDEO_TYPE = 2;                 // 当前持有视频格式

    /**
     * Any value other than the audio or video type is named unknown.
     */
    static String getTrackName(int trackType) {
        switch (trackType) {
            case AUDIO_TYPE:
                return AUDIO_NAME;
            case VIDEO_TYPE:
                return VIDEO_NAME;
            default:
                return UNKNOWN_NAME;
        }
    }

    static boolean isUnKnowType(int trackType) {
        // True for every value other than 1 and 2, including UNKNOWN_TYPE.
        return trackType != AUDIO_TYPE && trackType != VIDEO_TYPE;
    }

    static int getTrackType(String mime) {
        // Null or empty MIME strings are unknown. The prefix test ignores case, so "Video/avc"
        // gives VIDEO_TYPE and "audio/mp4a-latm" gives AUDIO_TYPE.
        if (TextUtils.isEmpty(mime)) {
            return UNKNOWN_TYPE;
        } else if (mime.toLowerCase().startsWith(AUDIO_NAME)) {
            return AUDIO_TYPE;
        } else if (mime.toLowerCase().startsWith(VIDEO_NAME)) {
            return VIDEO_TYPE;
        } else {
            return UNKNOWN_TYPE;
        }
    }

    /**
     * 获取轨道开始渲染时间
     */
    long getStartTime();

    /**
     * @param startTimeUs 设置轨道显示开始时间
     */
    void setStartTime(long startTimeUs);

    /**
     * 获取轨道数据源
     *
     * @return DataSource
     */
    DataSource getDataSource();

    /**
     * 设置轨道数据源
     */
    void setDataSource(DataSource dataSource);

    /**
     * @return long
     * 获取轨道持续时间
     */
    long getDuration();

    /**
     * @param durationUs 设置显示持续时长
     */
    void setDuration(long durationUs);

    /**
     * 获取渲染帧
     */
    F acquireFrame(long timeUs);

    /**
     * 获取裁切起始时间
     */
    long getCutStartTime();

    /**
     * 设置裁切起始时间
     */
    void setCutStartTime(long cutStartTime);

    /**
     * 设置帧转换器
     */
    void setFrameTransform(Transform transform);

    /**
     * 获取当前轨道类型
     *
     * @return int
     */
    int getTrackType();

    /**
     * 获取轨道ID，同一个父辈渲染容器下不会重复
     *
     * @return int
     */
    int getTrackId();

    /**
     * 获取轨道名字
     */
    String getTrackName();

    /**
     * 获取渲染器
     */
    T getTrackRender();

    /**
     * 添加轨道准备成功后执行的任务
     */
    void runOnPrepare(Runnable runnable);

    /**
     * 轨道是否已准备成功，可参与渲染
     */
    boolean isValidTrack();

    /**
     * A frame transform form without a render argument: it takes the time, the contributing track
     * ids and the frame, and returns the frame to use.
     */
    interface TrackTransform<F extends SampleFrame> {
        F onFrameTransform(long timeUs, int[] trackIds, F frame);
    }

    /**
     * 渲染器回调开启准备
     */
    boolean prepare(T trackRender);

    /**
     * 渲染器回调释放，渲染器销毁时会自动调用
     */
    boolean release();
}
