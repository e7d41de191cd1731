/*
 * Top-level layer group that sizes the whole layer tree in time, starting with a MainLayer as its
 * first child. measure runs two passes over a shared map from layer to duration. The bottom-up
 * pass records each layer's own content length, with 0 meaning open-ended. The top-down pass then
 * gives each layer its measured duration, and open-ended layers inherit their parent's.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RootLayer extends LayerGroup {

    private int width;
    private int height;

    private final MainLayer mMainLayer = new MainLayer();

    //记录每个图层的测量时长
    private final Map<Layer, Integer> layerMeasureDurationMap = new ConcurrentHashMap<>();

    public RootLayer(int width, int height) {
        setWidth(width);
        setHeight(height);
        addLayer(mMainLayer);
    }

    /**
     * 测量图层数据，计算出最大的时长
     */
    public synchronized void measure() {
        // Cleared first so durations from removed layers or earlier settings cannot leak into this
        // measurement.
        layerMeasureDurationMap.clear();
        measureGroupDuration(this);
        // Must run after measureGroupDuration, because it reads the durations that pass stores in
        // the map.
        measureChildDuration(this);
    }

    public MainLayer getMainLayer() {
        return mMainLayer;
    }

    /**
     * Post-order recursion: each child is measured before its group reads the child's entry from
     * the map.
     */
    private synchronized void measureGroupDuration(Layer layer) {
        int duration = 0;
        if (layer instanceof LayerGroup) {
            LayerGroup layerGroup = (LayerGroup) layer;
            int layerSize = layerGroup.getLayerSize();
            for (int i = 0; i < layerSize; i++) {
                Layer child = layerGroup.getLayer(i);
                measureGroupDuration(child);
                int childDuration = 0;
                if (layerMeasureDurationMap.get(child) == null) {
                    childDuration = 0;
                } else {
                    childDuration = layerMeasureDurationMap.get(child);
                }
                // A group lasts until its latest child ends. Example: child A starts at 0 and
                // lasts 3000; child B starts at 1000 and lasts 4000; the group gets 5000.
                duration = Math.max(duration, child.getStartTimeMs() + childDuration);
            }
        } else if (layer instanceof TrackLayer) {
            TrackLayer trackLayer = (TrackLayer) layer;
            int sourceDuration = trackLayer.getSourceDurationMs();
            // Repeating tracks and sources with unknown length count as 0, meaning open-ended, to
            // be filled from the parent later.
            if (trackLayer.isRepeat() || sourceDuration <= 0) {
                duration = 0;
            } else {
                duration = sourceDuration;
            }
        } else if (layer instanceof SequenceFrameLayer) {
            SequenceFrameLayer sequenceFrameLayer = (SequenceFrameLayer) layer;
            if (sequenceFrameLayer.isRepeat()) {
                duration = 0;
            } else {
                duration = sequenceFrameLayer.getFrameDurationMs() * sequenceFrameLayer.getSourceSize();
            }
        }
        // An explicit end time overrides any content length. Example: start 1000, end 3500 gives
        // 2500. A negative result is then floored to 0.
        if (layer.getEndTimeMs() != -1) {
            duration = layer.getEndTimeMs() - layer.getStartTimeMs();
        }
        duration = Math.max(duration, 0);
        layerMeasureDurationMap.put(layer, duration);
    }

    /**
     * Pre-order recursion: a parent's measured duration is set before its children read it through
     * getMeasureDurationMs.
     */
    private synchronized void measureChildDuration(Layer layer) {
        Layer parentLayer = layer.getParentLayer();
        int parentDuration = 0;
        if (parentLayer == null) {
            // A layer with no parent, normally this root, uses the root's own entry from the group
            // pass.
            if (layerMeasureDurationMap.get(this) == null) {
                parentDuration = 0;
            } else {
                parentDuration = layerMeasureDurationMap.get(this);
            }
        } else {
            parentDuration = parentLayer.getMeasureDurationMs();
        }
        // With no end time set, repeating or open-ended tracks and sequences, and every other
        // layer type including groups, take the parent's duration. The map is updated to match.
        if (layer.getEndTimeMs() == -1) {
            if (layer instanceof TrackLayer) {
                TrackLayer trackLayer = (TrackLayer) layer;
                if (!trackLayer.isRepeat() && trackLayer.getSourceDurationMs() > 0) {
                    layer.setMeasureDurationMs(layerMeasureDurationMap.get(layer) != null ? layerMeasureDurationMap.get(layer) : 0);
                } else {
                    layer.setMeasureDurationMs(parentDuration);
                    layerMeasureDurationMap.put(layer, parentDuration);
                }
            } else if (layer instanceof SequenceFrameLayer) {
                SequenceFrameLayer sequenceFrameLayer = (SequenceFrameLayer) layer;
                if (sequenceFrameLayer.isRepeat()) {
                    layer.setMeasureDurationMs(parentDuration);
                    layerMeasureDurationMap.put(layer, parentDuration);
                } else {
                    layer.setMeasureDurationMs(layerMeasureDurationMap.get(layer) != null ? layerMeasureDurationMap.get(layer) : 0);
                }
            } else {
                layer.setMeasureDurationMs(parentDuration);
                layerMeasureDurationMap.put(layer, parentDuration);
            }
        } else {
            layer.setMeasureDurationMs(layerMeasureDurationMap.get(layer) != null ? layerMeasureDurationMap.get(layer) : 0);
        }
        if (layer instanceof LayerGroup) {
            LayerGroup layerGroup = (LayerGroup) layer;
            int layerSize = layerGroup.getLayerSize();
            for (int i = 0; i < layerSize; i++) {
                Layer child = layerGroup.getLayer(i);
                measureChildDuration(child);
            }
        }
    }

    public synchronized void setHeight(int height) {
        this.height = height;
    }

    public synchronized void setWidth(int width) {
        this.width = width;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }
}
