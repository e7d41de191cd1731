package com.jalnelix.android.lib.media.mediakit.core.render;

public class TransformAnimator extends KeyframeInterpolator<TransformKeyframe> {

    /**
     * Each numeric field is start + (end - start) * factor, e.g. rotateZ 0 to 90 at factor 0.25
     * gives 22.5. factor is not clamped, so values outside 0..1 extrapolate.
     */
    @Override
    protected void blend(float factor, TransformKeyframe start,
                               TransformKeyframe end, TransformKeyframe outValue) {
        outValue.setOpacity(start.getOpacity() +
                (end.getOpacity() - start.getOpacity()) * factor);
        outValue.setParentOffsetX(start.getParentOffsetX() +
                (end.getParentOffsetX() - start.getParentOffsetX()) * factor);
        outValue.setParentOffsetY(start.getParentOffsetY() +
                (end.getParentOffsetY() - start.getParentOffsetY()) * factor);
        outValue.setParentOffsetZ(start.getParentOffsetZ() +
                (end.getParentOffsetZ() - start.getParentOffsetZ()) * factor);
        outValue.setScaleX(start.getScaleX() +
                (end.getScaleX() - start.getScaleX()) * factor);
        outValue.setScaleY(start.getScaleY() +
                (end.getScaleY() - start.getScaleY()) * factor);
        outValue.setScaleZ(start.getScaleZ() +
                (end.getScaleZ() - start.getScaleZ()) * factor);
        outValue.setRotateX(start.getRotateX() +
                (end.getRotateX() - start.getRotateX()) * factor);
        outValue.setRotateY(start.getRotateY() +
                (end.getRotateY() - start.getRotateY()) * factor);
        outValue.setRotateZ(start.getRotateZ() +
                (end.getRotateZ() - start.getRotateZ()) * factor);
        outValue.setIntensity(start.getIntensity() +
                (end.getIntensity() - start.getIntensity()) * factor);
        // Scale type and mirror type are discrete, so they are taken from the start keyframe and
        // change only when a new segment begins.
        outValue.setScaleType(start.getScaleType());
        outValue.setMirrorType(start.getMirrorType());
    }

    @Override
    protected void reset(TransformKeyframe keyframe) {
        // scaleX, scaleY, scaleZ and opacity reset to 1, and scale type to 2.
        keyframe.setOpacity(1);
        keyframe.setParentOffsetX(0);
        keyframe.setParentOffsetY(0);
        keyframe.setParentOffsetZ(0);
        keyframe.setScaleX(1);
        keyframe.setScaleY(1);
        keyframe.setScaleZ(1);
        keyframe.setRotateX(0);
        keyframe.setRotateY(0);
        keyframe.setRotateZ(0);
        keyframe.setIntensity(0);
        keyframe.setScaleType(2);
        keyframe.setMirrorType(0);
    }
}
