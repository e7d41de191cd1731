package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.v2.frame.Frame;

/**
 * 轨道渲染参数
 * <p>
 * 获取TrackRender帧画面时，应用各种特效和处理
 *
 * @see TrackRender
 */
interface TrackTransform<T extends TrackRender, F extends Frame> {
    /**
     * 渲染前的准备工作
     *
     * @param render 渲染器
     * @param time   时间盒的偏移量,单位微秒
     */
    default void onPreRender(T render, long time) {

    }

    /**
     * 应用特效的变化
     *
     * @param render   渲染帧源
     * @param time     时间盒
     * @param trackIds 交互的ID 因为支持多个Track对象
     * @param frame
     * @return
     */
    F transform(T render, long time, int[] trackIds, F frame);

    /**
     * 释放资源
     */
    default void release() {

    }
}
