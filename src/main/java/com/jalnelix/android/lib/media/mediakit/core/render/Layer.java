/*
 * Base class for a compositing layer. It holds per-layer timing, background, content-fit and
 * rotation settings, plus an ordered list of video effects. Transform and blend values are not
 * stored here: their accessors forward to the two effect objects the layer owns. Scalar fields are
 * guarded by the instance lock. The effect list relies on its copy-on-write collection instead.
 * LayerGroup sets the parent link and sorts children by layerIndex.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 图层：图层有自己的视频特效、变换和混合模式设置。
 */
public abstract class Layer {
    /**
     * Only written through the package-private setter, which LayerGroup calls with itself on add
     * and with null on remove.
     */
    private Layer parentLayer;
    private int startTimeMs; //该图层开始时间戳
    private int endTimeMs = -1; //该图层结束时间戳
    /**
     * LayerRender.renderFrame treats this as an inclusive upper bound on time, so while it stays 0
     * only time 0 renders.
     */
    private int measureDurationMs = 0; //图层测量得到的时长
    private String mBackgroundPath; //背景图片
    private boolean mBlurBackground; //是否模糊背景
    private boolean mSelfBackground; //是否是自身图层作为背景
    private Integer mBackgroundColor; //背景颜色
    private float mBlurIntensity; //模糊强度
    /**
     * Kept separately from the transform's scale type, which the constructor sets to FIT_CENTER,
     * so the two can differ.
     */
    private int contentType = SCALE_TYPE_CENTER_CROP; //图层绘制规则
    private float contentRatio = -1; //图层比例
    private int contentRotation = CONTENT_ROTATION_0; //内容顺时针旋转角度

    /**
     * Each add or remove copies the backing array, and iteration works on a snapshot, which is why
     * the list methods below are not synchronized.
     */
    private final List<VideoEffect> videoEffectList = new CopyOnWriteArrayList<>();
    /**
     * Package-private so renderers in this package can read them directly; the opacity, scale,
     * rotation, mirror, parent-offset and blend accessors below only forward to these two objects.
     */
    final TransformShaderEffect transformEffect = new TransformShaderEffect();
    final BlendShaderEffect blendEffect = new BlendShaderEffect();
    private int layerIndex;

    public static final int CONTENT_ROTATION_0 = 0;
    public static final int CONTENT_ROTATION_90 = 90;
    public static final int CONTENT_ROTATION_180 = 180;
    public static final int CONTENT_ROTATION_270 = 270;
    public static final int CONTENT_ROTATION_360 = 360;

    public static final int SCALE_TYPE_FIT_XY = 1;
    public static final int SCALE_TYPE_FIT_CENTER = 2;
    public static final int SCALE_TYPE_CENTER_CROP = 3;
    /**
     * These share their values with the SCALE_TYPE constants, so either set can be passed where an
     * int type is expected.
     */
    public static final int CONTENT_TYPE_FIT_XY = 1;
    public static final int CONTENT_TYPE_FIT_CENTER = 2;
    public static final int CONTENT_TYPE_CENTER_CROP = 3;

    /**
     * Sets the transform's default scale type before any caller can change it.
     */
    public Layer() {
        transformEffect.setScaleType(SCALE_TYPE_FIT_CENTER);
    }

    public void addVideoEffect(VideoEffect videoEffect) {
        if (videoEffect == null) {
            return;
        }
        videoEffectList.add(videoEffect);
    }

    /**
     * Valid indices run from 0 to size inclusive, where size appends; any other index is silently
     * ignored rather than throwing.
     */
    public void addVideoEffect(int index, VideoEffect videoEffect) {
        if (videoEffect == null) {
            return;
        }
        if (index <= videoEffectList.size() && index >= 0) {
            videoEffectList.add(index, videoEffect);
        }
    }

    public void removeVideoEffect(VideoEffect videoEffect) {
        if (videoEffect == null) {
            return;
        }
        // The same effect may be added twice, because nothing checks for duplicates; this removes
        // only the first occurrence.
        videoEffectList.remove(videoEffect);
    }

    /**
     * An out-of-range index is ignored, unlike getVideoEffectIndex, which has no check.
     */
    public void removeVideoEffect(int index) {
        if (index >= 0 && index < videoEffectList.size()) {
            videoEffectList.remove(index);
        }
    }

    public boolean containVideoEffect(VideoEffect videoEffect) {
        return videoEffectList.contains(videoEffect);
    }

    public int getVideoEffectSize() {
        return videoEffectList.size();
    }

    /**
     * No bounds check, so an index outside 0..size-1 throws IndexOutOfBoundsException from the
     * list.
     */
    public VideoEffect getVideoEffectIndex(int index) {
        return videoEffectList.get(index);
    }

    public void clearVideoEffect() {
        videoEffectList.clear();
    }

    public synchronized Layer getParentLayer() {
        return parentLayer;
    }

    synchronized void setParentLayer(Layer parentLayer) {
        this.parentLayer = parentLayer;
    }

    public synchronized int getMeasureDurationMs() {
        return measureDurationMs;
    }

    synchronized void setMeasureDurationMs(int measureDurationMs) {
        this.measureDurationMs = measureDurationMs;
    }

    public synchronized int getStartTimeMs() {
        return startTimeMs;
    }

    public synchronized void setStartTimeMs(int startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public synchronized int getEndTimeMs() {
        return endTimeMs;
    }

    public synchronized void setEndTimeMs(int endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    /**
     * Not synchronized here; thread visibility depends on the transform effect's own accessors.
     */
    public float getOpacity() {
        return transformEffect.getOpacity();
    }

    public void setOpacity(float opacity) {
        this.transformEffect.setOpacity(opacity);
    }

    public float getScaleX() {
        return transformEffect.getScaleX();
    }

    public void setScaleX(float scaleX) {
        this.transformEffect.setScaleX(scaleX);
    }

    public float getScaleY() {
        return transformEffect.getScaleY();
    }

    public void setScaleY(float scaleY) {
        this.transformEffect.setScaleY(scaleY);
    }

    public float getScaleZ() {
        return transformEffect.getScaleZ();
    }

    public void setScaleZ(float scaleZ) {
        this.transformEffect.setScaleZ(scaleZ);
    }

    public float getRotateX() {
        return transformEffect.getRotateX();
    }

    public void setRotateX(float rotateX) {
        this.transformEffect.setRotateX(rotateX);
    }

    public float getRotateY() {
        return transformEffect.getRotateY();
    }

    public void setRotateY(float rotateY) {
        this.transformEffect.setRotateY(rotateY);
    }

    public float getRotateZ() {
        return transformEffect.getRotateZ();
    }

    public void setRotateZ(float rotateZ) {
        this.transformEffect.setRotateZ(rotateZ);
    }


    public int getScaleType() {
        return transformEffect.getScaleType();
    }

    public void setScaleType(int scaleType) {
        transformEffect.setScaleType(scaleType);
    }
    public int getMirrorType() {
        return transformEffect.getMirrorType();
    }

    public void setMirrorType(int scaleType) {
        transformEffect.setMirrorType(scaleType);
    }

    public float getParentOffsetX() {
        return transformEffect.getParentOffsetX();
    }

    public void setParentOffsetX(float parentOffsetX) {
        transformEffect.setParentOffsetX(parentOffsetX);
    }

    public float getParentOffsetY() {
        return transformEffect.getParentOffsetY();
    }

    public void setParentOffsetY(float parentOffsetY) {
        transformEffect.setParentOffsetY(parentOffsetY);
    }

    public float getParentOffsetZ() {
        return transformEffect.getParentOffsetZ();
    }

    public void setParentOffsetZ(float parentOffsetZ) {
        transformEffect.setParentOffsetZ(parentOffsetZ);
    }

    public int getBlendMode() {
        return blendEffect.getBlendMode();
    }

    public void setBlendMode(int blendMode) {
        blendEffect.setBlendMode(blendMode);
    }

    public boolean isBlendBehind() {
        return blendEffect.isBlendBehind();
    }

    public void setBlendBehind(boolean blendBehind) {
        this.blendEffect.setBlendBehind(blendBehind);
    }

    public synchronized String getBackgroundPath() {
        return mBackgroundPath;
    }

    /**
     * A path and a color are mutually exclusive: setting a path clears the color to null, and
     * setBackgroundColor clears the path. getBackgroundColor therefore returns null whenever no
     * color is active.
     */
    public synchronized void setBackgroundPath(String backgroundPath) {
        mBackgroundPath = backgroundPath;
        mBackgroundColor = null;
    }

    public synchronized boolean isBlurBackground() {
        return mBlurBackground;
    }

    public synchronized void setBlurBackground(boolean mBlurBackground) {
        this.mBlurBackground = mBlurBackground;
    }

    public synchronized Integer getBackgroundColor() {
        return mBackgroundColor;
    }

    public synchronized void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        mBackgroundPath = null;
    }

    public synchronized boolean isSelfBackground() {
        return mSelfBackground;
    }

    public synchronized void setSelfBackground(boolean mSelfBackground) {
        this.mSelfBackground = mSelfBackground;
    }

    public synchronized float getBlurIntensity() {
        return mBlurIntensity;
    }

    public synchronized void setBlurIntensity(float blurIntensity) {
        mBlurIntensity = blurIntensity;
    }

    public synchronized float getContentRatio() {
        return contentRatio;
    }

    public synchronized void setContentRatio(float contentRatio) {
        this.contentRatio = contentRatio;
    }

    public synchronized int getContentType() {
        return contentType;
    }

    public synchronized void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public synchronized int getContentRotation() {
        return contentRotation;
    }

    public synchronized void setContentRotation(int contentRotation) {
        this.contentRotation = contentRotation;
    }

    /**
     * LayerGroup sorts its children ascending by this value. A change made after a layer is added
     * takes effect only at that group's next addLayer or removeLayer, because sorting happens
     * there.
     */
    public synchronized void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public synchronized int getLayerIndex() {
        return layerIndex;
    }
}
