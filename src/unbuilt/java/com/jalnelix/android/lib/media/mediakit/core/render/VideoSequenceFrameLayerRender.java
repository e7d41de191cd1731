/*
 * Picks one picture of a frame sequence for a layer-local time and renders it with the decoder the
 * root render keeps for that picture.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrameDecoder;
import com.jalnelix.android.lib.media.mediakit.core.source.PictureSource;

class VideoSequenceFrameLayerRender extends LayerRender<SequenceFrameLayer, VideoFrame, VideoRootLayerRender> {

    public VideoSequenceFrameLayerRender(RootLayer rootLayer, SequenceFrameLayer layer, VideoRootLayerRender rootLayerRender) {
        super(rootLayer, layer, rootLayerRender);
    }

    @Override
    protected void onRelease() {

    }

    @Override
    protected VideoFrame onRenderFrame(int timeMs) {
        int frameCount = mLayer.getSourceSize();
        if (frameCount <= 0) {
            return null;
        }

        // Frame index from time: with 40 ms frames, timeMs 450 gives index 11. With repeat on and
        // 10 frames that wraps to 1; without repeat it is out of range and nothing is drawn.
        int frameIndex = timeMs / mLayer.getFrameDurationMs();
        if (mLayer.isRepeat()) {
            frameIndex = frameIndex % frameCount;
        }
        if (frameIndex < 0 || frameIndex >= frameCount) {
            return null;
        }
        PictureSource imageSource = mLayer.getSource(frameIndex);
        VideoFrameDecoder frameDecoder = mRootLayerRender.getVideoFrameDecoder(imageSource);
        if (frameDecoder == null || !frameDecoder.isAvailable()) {
            return null;
        }
        // Textures are capped at twice the shorter side of the root layer in both dimensions.
        int maxMeasureLength = Math.min(mRootLayer.getWidth(), mRootLayer.getHeight());
        maxMeasureLength *= 2;
        frameDecoder.setMaxTextureWidth(maxMeasureLength);
        frameDecoder.setMaxTextureHeight(maxMeasureLength);
        // Each source is a single picture, so the decoder is sought to position 0.
        frameDecoder.seekFrame(0);
        return (VideoFrame) frameDecoder.renderFrame();
    }

}
