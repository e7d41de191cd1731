/*
 * Hook applied to frames on their way out of a track or a render: it is notified before each frame
 * fetch, may replace each produced frame given the time and the contributing track ids, and is
 * told when its owner is released.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;

public interface FrameTransform<T extends TrackRender, F extends SampleFrame> {

    /**
     * 帧变换前通知
     */
    default void onPreFrameTransform(T trackRender, long timeUs) {

    }

    /**
     * 单帧数据渲染变换处理
     */
    F onFrameTransform(T trackRender, long timeUs, int[] trackIds, F sampleFrame);

    default void onRelease() {

    }
}
