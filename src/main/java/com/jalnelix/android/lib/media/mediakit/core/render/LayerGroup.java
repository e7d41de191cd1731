/*
 * Groups child layers and exposes them in draw order. layerList keeps insertion order. sortList
 * holds the same layers, re-sorted after every add and remove by layerIndex ascending, with ties
 * broken by insertion position. For example, A(index 1), B(0) and C(1) added in that order yield
 * B, A, C. All access goes through the group's lock.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 多层合成
 */
public class LayerGroup extends Layer {
    private final List<Layer> layerList = new ArrayList<>();
    private final List<Layer> sortList = new ArrayList<>();

    /**
     * Equal layerIndex values fall back to positions in layerList, so sorting is stable with
     * respect to insertion order.
     */
    private Comparator<Layer> comparator = new Comparator<Layer>() {
        @Override
        public int compare(Layer o1, Layer o2) {
            if (o1.getLayerIndex() == o2.getLayerIndex()) {
                int index1 = layerList.indexOf(o1);
                int index2 = layerList.indexOf(o2);
                return index1 - index2;
            }
            return o1.getLayerIndex() < o2.getLayerIndex() ? -1 : 1;
        }
    };

    public synchronized void addLayer(Layer layer) {
        if (layer == null) {
            return;
        }
        layer.setParentLayer(this);
        layerList.add(layer);
        sortList.add(layer);
        Collections.sort(sortList, comparator);
    }

    public synchronized void removeLayer(Layer layer) {
        if (layer == null) {
            return;
        }
        layerList.remove(layer);
        sortList.remove(layer);
        // The parent link is cleared even when the layer was not in this group.
        layer.setParentLayer(null);
        Collections.sort(sortList, comparator);
    }

    public synchronized boolean containLayer(Layer layer) {
        return sortList.contains(layer);
    }

    public synchronized int getLayerSize() {
        return sortList.size();
    }

    /**
     * An index at or past the size returns null; the index follows sorted order, not insertion
     * order.
     */
    public synchronized Layer getLayer(int index) {
        if (index >= sortList.size()) {
            return null;
        }
        return sortList.get(index);
    }
}
