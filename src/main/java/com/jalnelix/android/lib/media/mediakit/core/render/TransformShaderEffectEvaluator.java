/*
 * Blends two TransformShaderEffect keyframes into a third instance in place. Each continuous
 * property is linearly interpolated, while the two integer types are copied from the start effect.
 * onReset writes the neutral values that the render treats as no transform.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class TransformShaderEffectEvaluator extends ShaderEffectEvaluator<TransformShaderEffect> {


    @Override
    protected void onEvaluate(float fraction, TransformShaderEffect startEffect, TransformShaderEffect endEffect, TransformShaderEffect shaderEffect) {
        // Each float is start + (end - start) * fraction. For opacity going from 0.2 to 1.0 at
        // fraction 0.5, that gives 0.2 + 0.8 * 0.5 = 0.6. The fraction is not clamped, so values
        // outside 0..1 extrapolate past either keyframe.
        shaderEffect.setOpacity(startEffect.getOpacity() + (endEffect.getOpacity() - startEffect.getOpacity()) * fraction);
        shaderEffect.setParentOffsetX(startEffect.getParentOffsetX() + (endEffect.getParentOffsetX() - startEffect.getParentOffsetX()) * fraction);
        shaderEffect.setParentOffsetY(startEffect.getParentOffsetY() + (endEffect.getParentOffsetY() - startEffect.getParentOffsetY()) * fraction);
        shaderEffect.setParentOffsetZ(startEffect.getParentOffsetZ() + (endEffect.getParentOffsetZ() - startEffect.getParentOffsetZ()) * fraction);
        shaderEffect.setScaleX(startEffect.getScaleX() + (endEffect.getScaleX() - startEffect.getScaleX()) * fraction);
        shaderEffect.setScaleY(startEffect.getScaleY() + (endEffect.getScaleY() - startEffect.getScaleY()) * fraction);
        shaderEffect.setScaleZ(startEffect.getScaleZ() + (endEffect.getScaleZ() - startEffect.getScaleZ()) * fraction);
        shaderEffect.setRotateX(startEffect.getRotateX() + (endEffect.getRotateX() - startEffect.getRotateX()) * fraction);
        shaderEffect.setRotateY(startEffect.getRotateY() + (endEffect.getRotateY() - startEffect.getRotateY()) * fraction);
        shaderEffect.setRotateZ(startEffect.getRotateZ() + (endEffect.getRotateZ() - startEffect.getRotateZ()) * fraction);
        shaderEffect.setIntensity(startEffect.getIntensity() + (endEffect.getIntensity() - startEffect.getIntensity()) * fraction);
        // Scale and mirror types are integer modes with no midpoint, so the start keyframe's modes
        // hold for the whole transition.
        shaderEffect.setScaleType(startEffect.getScaleType());
        shaderEffect.setMirrorType(startEffect.getMirrorType());
    }

    @Override
    protected void onReset(TransformShaderEffect shaderEffect) {
        // The neutral state is full opacity, unit scale, and no offset, rotation or intensity.
        // Scale type 2 is the mode the render substitutes for type 0, and mirror type 0 matches
        // none of the shader's mirroring branches.
        shaderEffect.setOpacity(1f);
        shaderEffect.setParentOffsetX(0f);
        shaderEffect.setParentOffsetY(0f);
        shaderEffect.setParentOffsetZ(0f);
        shaderEffect.setScaleX(1f);
        shaderEffect.setScaleY(1f);
        shaderEffect.setScaleZ(1f);
        shaderEffect.setRotateX(0f);
        shaderEffect.setRotateY(0f);
        shaderEffect.setRotateZ(0f);
        shaderEffect.setIntensity(0f);
        shaderEffect.setScaleType(2);
        shaderEffect.setMirrorType(0);
    }
}
