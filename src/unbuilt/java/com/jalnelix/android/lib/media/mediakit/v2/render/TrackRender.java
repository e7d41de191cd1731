package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.v2.frame.Frame;

import java.util.List;

/**
 * 混合渲染器
 * <p>
 * 负责轨道的混合，Track负责描述轨道，
 * 混合渲染器对不同的Track进行混合
 *
 * <p>
 * T为Track的子类Track
 * F为 Frame的子类 ,
 * Transform 为TrackTransform的子类
 */
public interface TrackRender<T extends Track, F extends Frame, Transform extends TrackTransform> {

    /**
     * 获取该轨道下的一帧
     *
     * @param time 时间盒的偏移量,单位微秒
     * @return 返回当前的帧
     */
    F renderFrame(long time);


    /**
     * In BaseTrackRender, a positive value replaces the duration computed from tracks and also
     * decides when completion fires. Zero restores the computed duration.
     */
    void setDuration(long duration);

    /**
     * 获取帧间隔 单位 微妙
     *
     * @return
     */
    long getFrameDuration();

    /**
     * 准备构建音视频输出
     */
    void prepare();

    /**
     * 释放相关资源
     */
    void release();

    /**
     * 获取该混合渲染器管理的轨道
     *
     * @return
     */
    List<T> getTracks();

    /**
     * 获取时长
     *
     * @return
     */
    long getDuration();


    /**
     * 渲染器监听
     */
    interface Listener {

        /**
         * 准备完成
         */
        void onPrepared();

        /**
         * 轨道释放
         */
        void onTrackReleased(Track track);

        /**
         * 完成加载
         */
        void onCompleted();
    }
}
