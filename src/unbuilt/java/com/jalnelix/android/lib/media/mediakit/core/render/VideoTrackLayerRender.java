/*
 * Maps a layer-local time to a position in the track's source media and renders that frame with
 * the decoder the root render keeps for the source. onRenderFrame filters out disabled or finished
 * tracks before renderTrackFrame computes the position.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrameDecoder;

class VideoTrackLayerRender extends LayerRender<TrackLayer, VideoFrame, VideoRootLayerRender> {

    public VideoTrackLayerRender(RootLayer rootLayer, TrackLayer layer, VideoRootLayerRender rootLayerRender) {
        super(rootLayer, layer, rootLayerRender);
    }

    private VideoFrame renderTrackFrame(int timeMs, VideoFrameDecoder frameDecoder) {
        if (frameDecoder == null || !frameDecoder.isAvailable()) {
            return null;
        }
        int sourceDurationMs = mLayer.getSourceDurationMs();
        int trackTimeMs = 0;
        // With repeat, time wraps over the source duration and is offset by the source start, e.g.
        // duration 3000, start 1000 and timeMs 7500 give 2500; a zero duration leaves the position
        // at 0.
        if (mLayer.isRepeat()) {
            if (sourceDurationMs > 0) {
                trackTimeMs = timeMs % sourceDurationMs + mLayer.getSourceStartTimeMs();
            }
        } else {
            trackTimeMs = timeMs + mLayer.getSourceStartTimeMs();
        }
        // Textures are capped at twice the longer side of the root layer, whereas the sequence
        // render uses the shorter side.
        int maxMeasureLength = Math.max(mRootLayer.getWidth(), mRootLayer.getHeight());
        maxMeasureLength *= 2;
        frameDecoder.setMaxTextureWidth(maxMeasureLength);
        frameDecoder.setMaxTextureHeight(maxMeasureLength);
        frameDecoder.seekFrame(trackTimeMs);
        return (VideoFrame) frameDecoder.renderFrame();
    }

    @Override
    protected VideoFrame onRenderFrame(int timeMs) {
        if (!mLayer.isVideoTrackEnable()) {
            return null;
        }
        int sourceDurationMs = mLayer.getSourceDurationMs();
        // Without repeat, a time equal to the source duration still renders; only later times
        // return no frame.
        if (!mLayer.isRepeat() && timeMs > sourceDurationMs) {
            return null;
        }
        VideoFrameDecoder videoFrameDecoder = mRootLayerRender.getVideoFrameDecoder(mLayer.getSource());
        return renderTrackFrame(timeMs, videoFrameDecoder);
    }

    @Override
    protected void onRelease() {

    }

}
