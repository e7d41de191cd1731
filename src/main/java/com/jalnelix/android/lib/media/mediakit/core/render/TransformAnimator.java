package com.jalnelix.android.lib.media.mediakit.core.render;

public class TransformAnimator extends KeyframeInterpolator<TransformKeyframe> {

    /**
     * Each numeric field is start + (end - start) * factor, e.g. rotation 0 to 90 at factor 0.25
     * gives 22.5. factor is not clamped, so values outside 0..1 extrapolate.
     */
    @Override
    protected void blend(float factor, TransformKeyframe start,
                               TransformKeyframe end, TransformKeyframe outValue) {
        outValue.setOpacity(start.getOpacity() +
                (end.getOpacity() - start.getOpacity()) * factor);
        outValue.setRotation(start.getRotation() +
                (end.getRotation() - start.getRotation()) * factor);
        outValue.setScale(start.getScale() +
                (end.getScale() - start.getScale()) * factor);
        outValue.setTranslateX(start.getTranslateX() +
                (end.getTranslateX() - start.getTranslateX()) * factor);
        outValue.setTranslateY(start.getTranslateY() +
                (end.getTranslateY() - start.getTranslateY()) * factor);
        outValue.setTranslateZ(start.getTranslateZ() +
                (end.getTranslateZ() - start.getTranslateZ()) * factor);
        outValue.setAlpha(start.getAlpha() +
                (end.getAlpha() - start.getAlpha()) * factor);
        outValue.setBrightness(start.getBrightness() +
                (end.getBrightness() - start.getBrightness()) * factor);
        outValue.setContrast(start.getContrast() +
                (end.getContrast() - start.getContrast()) * factor);
        outValue.setSaturation(start.getSaturation() +
                (end.getSaturation() - start.getSaturation()) * factor);
        outValue.setPivot(start.getPivot() +
                (end.getPivot() - start.getPivot()) * factor);
        // Blend mode and filter type are discrete, so they are taken from the start keyframe and
        // change only when a new segment begins.
        outValue.setBlendMode(start.getBlendMode());
        outValue.setFilterType(start.getFilterType());
    }

    @Override
    protected void reset(TransformKeyframe keyframe) {
        // Scale resets to 0. translateY, translateZ, alpha and opacity reset to 1, and blend mode
        // to 2.
        keyframe.setOpacity(1);
        keyframe.setRotation(0);
        keyframe.setScale(0);
        keyframe.setTranslateX(0);
        keyframe.setTranslateY(1);
        keyframe.setTranslateZ(1);
        keyframe.setAlpha(1);
        keyframe.setBrightness(0);
        keyframe.setContrast(0);
        keyframe.setSaturation(0);
        keyframe.setPivot(0);
        keyframe.setBlendMode(2);
        keyframe.setFilterType(0);
    }
}
