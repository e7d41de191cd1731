/*
 * Mixes the audio of a root layer frame by frame. onRenderFrame walks the layer tree, turning the
 * time into each layer's local time by subtracting start times. It adds each track's decoded frame
 * to the mixer at that track's volume, then reads the mix into the output frame. Track renders are
 * created on first use and cached by layer. Decoders live in the inherited param map keyed by
 * source, and release frees both.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.frame.AudioFrameMixer;
import com.jalnelix.android.lib.media.mediakit.core.frame.AudioResampleConfig;
import com.jalnelix.android.lib.media.mediakit.core.frame.AudioSourceDecoder;

import java.util.HashMap;
import java.util.Map;

public class AudioRootLayerRender extends RootLayerRender<AudioFrame> {

    private final AudioResampleConfig audioResampleConfig;
    private final AudioFrameMixer audioFrameMixer;
    /**
     * Cache of track renders keyed by layer, filled by getLayerRender and emptied only through
     * release.
     */
    private final Map<Layer, AudioTrackLayerRender> mLayerRenderMap = new HashMap<>();

    public AudioRootLayerRender(RootLayer mLayer, AudioResampleConfig config) {
        super(mLayer);
        this.audioResampleConfig = config;
        audioFrameMixer = new AudioFrameMixer();
    }

    public AudioResampleConfig getAudioResampleConfig() {
        return audioResampleConfig;
    }

    @Override
    public int getFrameDurationMs() {
        return audioResampleConfig.getFrameDurationMs();
    }

    @Override
    protected void onRenderFrame(int timeMs, AudioFrame frame) {
        // Root-local time, e.g. timeMs 1500 with a root start of 500 gives 1000. All track frames
        // must be added before the read below.
        loadLayer(timeMs - mRootLayer.getStartTimeMs(), mRootLayer);

        // Pulls one frame's worth of mixed bytes into the output frame once every track has
        // contributed.
        audioFrameMixer.read(frame, audioResampleConfig.getFrameByteCount());
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        for (AudioTrackLayerRender layerRender : mLayerRenderMap.values()) {
            layerRender.release();
        }
        // Decoders are shared per source in the param map, so any still stored there after the
        // track renders are released are freed here.
        for (Object param : getParamMap().values()) {
            if (param instanceof AudioSourceDecoder) {
                AudioSourceDecoder audioSourceDecoder = (AudioSourceDecoder) param;
                audioSourceDecoder.release();
            }
        }
    }

    private void loadLayer(int timeMs, Layer layer) {
        // Both bounds are inclusive: with a duration of 2000, time 2000 is still loaded and time
        // 2001 is skipped.
        if (timeMs < 0 || timeMs > layer.getMeasureDurationMs()) {
            return;
        }

        if (layer instanceof LayerGroup) {
            loadLayerGroup(timeMs, (LayerGroup) layer);
        } else if (layer instanceof TrackLayer) {
            TrackLayer trackLayer = (TrackLayer) layer;
            AudioTrackLayerRender layerRender = getLayerRender(trackLayer);
            if (layerRender != null) {
                AudioFrame audioFrame = layerRender.renderFrame(timeMs);
                audioFrameMixer.addFrame(trackLayer.getAudioVolume(), audioFrame);
            }
        }
    }

    private void loadLayerGroup(int timeMs, LayerGroup layerGroup) {
        int childCount = layerGroup.getLayerSize();
        if (childCount == 0) {
            return;
        }

        for (int i = 0; i < childCount; i++) {
            Layer childLayer = layerGroup.getLayer(i);
            if (childLayer != null) {
                // Child time is relative to the group, e.g. group-local 1000 with a child start of
                // 300 gives 700.
                loadLayer(timeMs - childLayer.getStartTimeMs(), childLayer);
            }
        }
    }

    /**
     * Returns null for a layer that is neither cached nor a TrackLayer.
     */
    private AudioTrackLayerRender getLayerRender(Layer layer) {
        AudioTrackLayerRender layerRender = mLayerRenderMap.get(layer);
        if (layerRender != null) {
            return layerRender;
        }
        if (layer instanceof TrackLayer) {
            layerRender = new AudioTrackLayerRender(mRootLayer, (TrackLayer) layer, this);
            mLayerRenderMap.put(layer, layerRender);
        }
        return layerRender;
    }
}
