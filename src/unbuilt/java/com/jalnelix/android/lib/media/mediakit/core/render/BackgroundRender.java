/*
 * Builds the background frame for a layer, and a solid colour takes priority over a background
 * path. A colour fills one reusable texture sized to the root layer. A path gets a MediaSource
 * cached per path and a decoder obtained from the video root render, with playback looped on the
 * source duration. It returns null for a null layer, when neither background is set, or when the
 * decoder is unavailable.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrameDecoder;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;

import java.util.HashMap;
import java.util.Map;

/**
 * 背景渲染类
 */
class BackgroundRender {

    private final RootLayer mRootLayer;
    private VideoRootLayerRender mVideoRootLayerRender;
    /**
     * One frame is reused for every colour background, so each colour call overwrites the frame
     * returned by the previous one.
     */
    private VideoFrame videoFrame;
    /**
     * Caches one source object per path, so repeated calls hand the same source to
     * getVideoFrameDecoder.
     */
    private Map<String, MediaSource> mediaSourceMap = new HashMap<>();

    public BackgroundRender(RootLayer mRootLayer, VideoRootLayerRender mVideoRootLayerRender) {
        this.mRootLayer = mRootLayer;
        this.mVideoRootLayerRender = mVideoRootLayerRender;
        this.videoFrame = VideoFrame.obtain();
    }

    public final VideoFrame renderFrame(int timeMs, Layer layer) {
        if (layer == null) {
            return null;
        }

        return onRenderFrame(timeMs, layer);
    }

    VideoFrame onRenderFrame(int timeMs, Layer layer) {
        if (layer.getBackgroundColor() != null) {
            GLTexture texture = videoFrame.getTexture();
            // The texture is allocated to the root size on every colour call before it is filled.
            texture.allocate(mRootLayer.getWidth(), mRootLayer.getHeight());
            texture.render(layer.getBackgroundColor().intValue());
            videoFrame.setTimeMs(timeMs);
            return videoFrame;
        }

        if (!TextUtils.isEmpty(layer.getBackgroundPath())) {
            MediaSource mediaSource = mediaSourceMap.get(layer.getBackgroundPath());
            if (mediaSource == null) {
                mediaSource = new MediaSource(layer.getBackgroundPath());
                mediaSourceMap.put(layer.getBackgroundPath(), mediaSource);
            }
            VideoFrameDecoder frameDecoder = mVideoRootLayerRender.getVideoFrameDecoder(mediaSource);
            if (frameDecoder != null && frameDecoder.isAvailable()) {
                // Caps decoded textures at the root layer size.
                frameDecoder.setMaxTextureWidth(mRootLayer.getWidth());
                frameDecoder.setMaxTextureHeight(mRootLayer.getHeight());
                int sourceDurationMs = mediaSource.getDurationMs();
                // Loops the background: duration 3000 and timeMs 7200 seek to 1200. A duration of
                // 0 or less always seeks to 0.
                frameDecoder.seekFrame(sourceDurationMs <= 0 ? 0 : timeMs % sourceDurationMs);
                return (VideoFrame) frameDecoder.renderFrame();
            }
        }
        return null;
    }

    public void release() {
        // Recycles the shared frame, so no frame returned earlier may be used after release.
        mediaSourceMap.clear();
        videoFrame.recycle();
    }
}
