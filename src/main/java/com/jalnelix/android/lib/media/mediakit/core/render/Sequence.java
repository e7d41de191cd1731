/*
 * Holds an ordered list of layers with a per-item duration of 40 by default, and loops by default.
 * Timeline gives a non-looping sequence a duration of count × itemDuration, so 5 items × 40 give
 * 200, and treats a looping one as unbounded.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.layer.Layer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Sequence extends MediaItem {
    /**
     * 素材列表
     */
    private List<Layer> items = new CopyOnWriteArrayList<>();
    /**
     * 单个素材展示时长
     */
    private int itemDuration = 40;
    /**
     * 是否重复
     */
    private boolean looping = true;

    public Sequence() {

    }

    public int getCount() {
        return items.size();
    }

    public Layer getItem(int index) {
        return items.get(index);
    }

    public synchronized boolean isLooping() {
        return looping;
    }

    public synchronized int getItemDuration() {
        return itemDuration;
    }
}
