/*
 * Timeline is itself a Track that holds one root MediaPlaylist, added in the constructor, plus the
 * output width and height. relayout rebuilds the durations map in two passes over the item tree.
 * computeDuration runs bottom-up first, then assignStart runs top-down, reads those durations and
 * sets each item's position. The order matters because assignStart both reads and overwrites the
 * entries that computeDuration made.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Timeline extends Track{
    private final MediaPlaylist root;
    private final Map<MediaItem, Integer> durations;
    private int width;
    private int height;

    public Timeline(int width, int height) {
        root = new MediaPlaylist();
        durations = new ConcurrentHashMap<>();
        setWidth(width);
        setHeight(height);
        addItem(root);
    }

    /**
     * 重排布局，计算各Item的位置信息。
     */
    public synchronized void relayout() {
        // Clearing first drops entries for items removed since the last layout.
        durations.clear();
        computeDuration(this);
        assignStart(this);
    }

    public MediaPlaylist getRoot() {
        return root;
    }

    /**
     * 计算元素播放时长
     * 容器取子元素结束位置（时长+起点）的最大值，片段取帧数，非循环序列取素材数乘单个素材时长，其余为0；
     * 指定了轨道位置的元素以轨道位置与起点之差为准，结果不小于0。
     */
    private synchronized void computeDuration(MediaItem item) {
        int maxEnd = 0;
        if (item instanceof Track) {
            int itemCount = ((Track) item).getItemCount();
            for (int i = 0; i < itemCount; i++) {
                MediaItem subItem = ((Track) item).getItem(i);
                computeDuration(subItem);
                // A container ends at its latest child end, which is duration plus index. Children
                // at index 0 with 100 frames and at index 50 with 80 frames give 130.
                maxEnd = Math.max(maxEnd, (durations.get(subItem)==null?0:durations.get(subItem))+subItem.getIndex());
            }
        } else if (item instanceof TimelineClip) {
            int count = ((TimelineClip) item).getFrameCount();
            if (((TimelineClip) item).isInfinite() ||  count <= 0) {
                maxEnd = 0;

            } else {
                maxEnd = count;
            }
        } else if (item instanceof Sequence) {
            if(!((Sequence) item).isLooping()){
                int itemDuration = ((Sequence) item).getItemDuration();
                maxEnd = ((Sequence) item).getCount() * itemDuration;
            }else {
                maxEnd = 0;
            }
        }

        // An explicit track position overrides the computed value: position 200 with index 50
        // gives 150, and a position below the index gives 0.
        maxEnd = Math.max(item.getTrackPosition() != -1 ? item.getTrackPosition() - item.getIndex() : maxEnd, 0);
        durations.put(item, maxEnd);
    }

    /**
     * 分配item的Start值
     */
    private synchronized void assignStart(MediaItem item) {
        MediaItem parent = item.getParent();
        int parentStart;
        if (parent == null) {
            // With no parent, the start is the timeline's own total. For the timeline itself, each
            // branch below then sets its position to that total, which Clip.getDuration reports.
            parentStart = durations.get(this)==null?0:durations.get(this);
        } else {
            parentStart = parent.getPosition();
        }
        if (item.getTrackPosition() == -1) {//未指定轨道位置
            // Bounded clips and non-looping sequences take their computed duration as position.
            // Unbounded ones, and other items without a track position (containers included), take
            // the parent's position and have their durations entry replaced by it.
            if (item instanceof TimelineClip) {
                TimelineClip timelineClip = (TimelineClip) item;
                if (!timelineClip.isInfinite() && timelineClip.getFrameCount()>0) {
                    item.setPosition(durations.get(item)==null?0:durations.get(item));
                } else {
                    item.setPosition(parentStart);
                    durations.put(item,parentStart);
                }
            } else if (item instanceof Sequence) {
                Sequence sequence = (Sequence) item;
                if(!sequence.isLooping()){
                    item.setPosition(durations.get(item)==null?0:durations.get(item));
                }else {
                    item.setPosition(parentStart);
                    durations.put(item,parentStart);
                }
            } else {
                item.setPosition(parentStart);
                durations.put(item,parentStart);
            }
        } else {//指定了轨道位置，使用计算出的时长
            item.setPosition(durations.get(item)==null?0:durations.get(item));
        }

        if (item instanceof Track) {
            int itemCount = ((Track) item).getItemCount();
            for (int i = 0; i < itemCount; i++) {
                MediaItem subItem = ((Track) item).getItem(i);
                // Children run after the parent's position is set, because they read it as
                // parentStart.
                assignStart(subItem);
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
