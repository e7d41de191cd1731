/*
 * Contract for renders that hold tracks of one type, prepare and release them, and combine their
 * frames at a given time. Callers prepare the render, add tracks (queued until prepare or the next
 * render), call render with rising times, and release the render at the end, which also releases
 * its tracks.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;

import java.util.List;

/**
 * 所有渲染器
 */
public interface TrackRender<T extends Track, F extends SampleFrame, Transform extends FrameTransform> {
    /**
     * 渲染器准备渲染
     */
    void prepare();

    /**
     * 释放渲染器
     */
    void release();

    /**
     * 是否准备渲染，准备成功才具备渲染的条件
     */
    boolean isPrepared();

    /**
     * 添加轨道
     */
    void addTrack(T track);

    /**
     * 移除轨道
     */
    void removeTrack(T track);

    /**
     * 设置渲染状态回调
     */
    void setRenderStateCallBack(TrackRenderStateCallBack stateCallBack);

    /**
     * 设定渲染帧转换器
     */
    void setFrameTransform(Transform transform);

    /**
     * 渲染方法，合并所有轨道在该时间的帧
     */
    F render(long timeUs);

    /**
     * 获取帧间隔
     */
    long getFrameInterval();

    /**
     * 获取渲染时长
     */
    long getDuration();

    /**
     * 设定渲染时长
     */
    void setDuration(long durationUs);

    /**
     * 获取渲染类型
     */
    int getTrackType();

    /**
     * 获取渲染轨道
     */
    T getTrack(int trackId);

    /**
     * 获取渲染轨道
     */
    List<T> getTrackList();

    /**
     * 获取渲染名字
     */
    String getRenderName();

    /**
     * 添加准备时执行的任务
     */
    void runOnPrepare(Runnable runnable);

    /**
     * 添加下次渲染时执行的任务
     */
    void runOnRender(Runnable runnable);

    /**
     * 未准备时加入准备任务，否则加入渲染任务
     */
    void post(Runnable runnable);

    /**
     * Lifecycle notices from a render: prepared, released, reached its end, and each track
     * prepared or released.
     */
    interface TrackRenderStateCallBack {
        void onRenderPrepare();

        void onRenderRelease();

        void onRenderEnd();

        void onTrackPrepare(Track track);

        void onTrackRelease(Track track);
    }
}
