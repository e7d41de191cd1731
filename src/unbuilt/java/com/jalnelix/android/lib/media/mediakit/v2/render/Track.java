package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.v2.frame.Frame;

/**
 * 轨道 ：
 * <p>
 * 将视频轨道和音频轨道与TrackRender绑定，并提供像素点数据
 * <p>
 * 一个完整的记录片段其实就是由若干条音轨以及视频轨道构成。
 * <p>
 * T为TrackRender的子类
 * F为 Frame的子类 ,
 * Transform 为TrackTransform的子类
 */
public interface Track<T extends TrackRender, F extends Frame, Transform extends TrackTransform> {
    //音轨
    int TRACK_AUDIO = 1;
    //视频轨道
    int TRACK_VIDEO = 2;

    /**
     * 标记显示的时间单位
     *
     * @param microSeconds
     */
    void setStartTime(long microSeconds);

    /**
     * 释放轨道
     */
    boolean release();

    /**
     * 获取当前的开始时间
     *
     * @return
     */
    long getStartTime();

    /**
     * 设置轨道持续的时间
     *
     * @param microSeconds
     */
    void setDuration(long microSeconds);

    /**
     * 获取当前轨道的持续时间
     *
     * @return
     */
    long getDuration();

    /**
     * 获取当前的画面数据
     *
     * @param timeOffset 单位 微妙
     */
    F frameAt(long timeOffset);

    /**
     * 获取轨道的Id
     *
     * @return
     */
    int getId();

    /**
     * Maps a media type to the name used in log tags. Any value other than TRACK_AUDIO or
     * TRACK_VIDEO gives "unknown". Track times are in microseconds.
     */
    static String typeName(int type) {
        switch (type) {
            case TRACK_AUDIO: {
                return "audio";
            }
            case TRACK_VIDEO: {
                return "video";
            }
        }
        return "unknown";
    }
}
