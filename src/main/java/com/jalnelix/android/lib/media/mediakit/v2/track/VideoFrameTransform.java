/*
 * Narrows the generic frame transform to video: it acts on video renders and video frames.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;

public interface VideoFrameTransform extends FrameTransform<VideoTrackRender, VideoFrame> {
}
