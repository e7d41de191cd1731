/*
 * Abstract base for nodes in the render timeline. It holds a parent link, timing fields (start
 * time starting at -1, duration, repeat count, loop), ordering fields (layer starting at 3,
 * sortOrder, trackPosition starting at -1), a TransformKeyframe that the scale and mirror
 * accessors go through, a BlendParams and an effect list. Scalar accessors are synchronized. The
 * effect list is a CopyOnWriteArrayList, so it can be iterated while effects are being added.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @description: 媒体项
 */
public abstract class MediaItem {
    //父节点
    private MediaItem     parent;
    //顺序排列显示
    private int             index;
    //绝对位置相对于父类
    private int             position = 0;
    //图层排序位置
    private int             layer    = 3;
    //相对时间基准位置
    private float           startTime = -1;
    //循环次数
    private int repeatCount;
    //持续时间
    private int             duration;
    //是否循环
    private boolean                     loop;
    //图层排序位置
    private int                         sortOrder;
    //轨道位置
    private int                         trackPosition = -1;
    //矩阵
    final   TransformKeyframe           transform     = new TransformKeyframe();
    //资源路径
    private String       sourcePath;
    //混合参数
    final   BlendParams          blendParams   = new BlendParams();
    //效果列表
    private final List<AnimationTrack> effects       = new CopyOnWriteArrayList<>();
    //纹理id
    private Integer textureId;
    //是否可见
    private boolean isVisible;

    /**
     * Writes straight into the shared transform; no copy of the value is kept on the item.
     */
    public void setScaleX(float scaleX) {
        this.transform.setScaleX(scaleX);
    }

    public void setScaleY(float scaleY) {
        this.transform.setScaleY(scaleY);
    }

    public int getScaleType() {
        return this.transform.getScaleType();
    }

    public int getMirrorType() {
        return this.transform.getMirrorType();
    }

    /**
     * Every item starts with scale type 2 on its transform.
     */
    public MediaItem() {
        transform.setScaleType(2);
    }

    /**
     * Null effects are dropped, so the list never holds null.
     */
    public void addEffect(AnimationTrack effect) {
        if (effect == null) {
            return;
        }
        this.effects.add(effect);
    }

    /**
     * An out-of-range index is ignored without error, unlike getEffect.
     */
    public void removeEffect(int index) {
        if (index >= 0 && index < effects.size())
            effects.remove(index);
    }

    public int getEffectCount() {
        return effects.size();
    }
    /**
     * Throws IndexOutOfBoundsException for a bad index; there is no range check as there is in
     * removeEffect.
     */
    public AnimationTrack getEffect(int index) {
        return effects.get(index);
    }


    public synchronized MediaItem getParent() {
        return parent;
    }

    /**
     * Track.addItem calls this when the item is added to a track.
     */
    synchronized void setParent(MediaItem parent) {
        this.parent = parent;
    }

    public synchronized int getPosition() {
        return position;
    }

    /**
     * RenderStep.getFrame uses this value as the upper bound for frame times, so a time greater
     * than the position yields no frame.
     */
    synchronized void setPosition(int position) {
        this.position = position;
    }

    public synchronized int getIndex() {
        return index;
    }

    public synchronized int getTrackPosition() {
        return trackPosition;
    }

    public synchronized void setTrackPosition(int trackPosition) {
        this.trackPosition = trackPosition;
    }

    public synchronized String getSourcePath() {
        return sourcePath;
    }

    public synchronized boolean isVisible() {
        return isVisible;
    }

    public synchronized Integer getTextureId() {
        return textureId;
    }

    public synchronized boolean isLoop() {
        return loop;
    }

    public synchronized int getDuration() {
        return duration;
    }

    public synchronized void setDuration(int duration) {
        this.duration = duration;
    }

    public synchronized float getStartTime() {
        return startTime;
    }

    public synchronized void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public synchronized int getLayer() {
        return layer;
    }

    public synchronized void setLayer(int layer) {
        this.layer = layer;
    }

    public synchronized int getRepeatCount() {
        return repeatCount;
    }

    public synchronized int getSortOrder() {
        return sortOrder;
    }
}
