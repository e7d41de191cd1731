/*
 * Holds transform settings for a shader effect: offset from the parent, per-axis rotation and
 * scale, a scale type and a mirror type. Every field sits behind its own synchronized getter and
 * setter. The class only stores these values and applies none of them itself.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class TransformShaderEffect extends ShaderEffect {

    /**
     * Mirror modes for mirrorType; ALL (3) is HORIZONTAL (1) plus VERTICAL (2) numerically, but
     * the class never combines them itself.
     */
    public static final int MIRROR_TYPE_NONE = 0;
    public static final int MIRROR_TYPE_HORIZONTAL = 1;
    public static final int MIRROR_TYPE_VERTICAL = 2;
    public static final int MIRROR_TYPE_ALL = 3;

    /** 相对于父视图的偏移以及旋转变换 */
    private float parentOffsetX;
    private float parentOffsetY;
    private float parentOffsetZ;
    private float rotateX;
    private float rotateY;
    private float rotateZ;

    /** 缩放比例 */
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;

    /**
     * Values for scaleType.
     */
    public static final int SCALE_TYPE_FIT_XY = 1;
    public static final int SCALE_TYPE_FIT_CENTER = 2;
    public static final int SCALE_TYPE_CENTER_CROP = 3;

    /** 内容的显示区域 */
    private int scaleType = -1;

    /**
     * -1 is distinct from MIRROR_TYPE_NONE (0), so "never set" and "explicitly no mirror" can be
     * told apart.
     */
    private int mirrorType = -1;

    public TransformShaderEffect() {
    }

    /**
     * Each accessor locks separately, so a reader can see one axis updated and another not yet;
     * lock on the instance externally if several fields must change together.
     */
    public synchronized float getParentOffsetX() {
        return parentOffsetX;
    }

    public synchronized void setParentOffsetX(float parentOffsetX) {
        this.parentOffsetX = parentOffsetX;
    }

    public synchronized float getParentOffsetY() {
        return parentOffsetY;
    }

    public synchronized void setParentOffsetY(float parentOffsetY) {
        this.parentOffsetY = parentOffsetY;
    }

    public synchronized float getParentOffsetZ() {
        return parentOffsetZ;
    }

    public synchronized void setParentOffsetZ(float parentOffsetZ) {
        this.parentOffsetZ = parentOffsetZ;
    }

    public synchronized float getScaleX() {
        return scaleX;
    }

    public synchronized void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public synchronized float getScaleY() {
        return scaleY;
    }

    public synchronized void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public synchronized float getScaleZ() {
        return scaleZ;
    }

    public synchronized void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }

    public synchronized float getRotateX() {
        return rotateX;
    }

    public synchronized void setRotateX(float rotateX) {
        this.rotateX = rotateX;
    }

    public synchronized float getRotateY() {
        return rotateY;
    }

    public synchronized void setRotateY(float rotateY) {
        this.rotateY = rotateY;
    }

    public synchronized float getRotateZ() {
        return rotateZ;
    }

    public synchronized void setRotateZ(float rotateZ) {
        this.rotateZ = rotateZ;
    }

    public synchronized int getScaleType() {
        return scaleType;
    }

    public synchronized void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public synchronized void setMirrorType(int mirrorType) {
        this.mirrorType = mirrorType;
    }

    public synchronized int getMirrorType() {
        return mirrorType;
    }
}
