/*
 * Blends two SpecialShaderEffect keyframes into the caller-supplied keyEffect. The numeric fields
 * (opacity, the three orientation components and intensity) move linearly with fraction, while the
 * parameter list and resource path are copied from the start effect. onReset puts keyEffect back
 * to fixed defaults.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class SpecialShaderEffectEvaluator extends ShaderEffectEvaluator<SpecialShaderEffect> {
    @Override
    protected void onEvaluate(float fraction, SpecialShaderEffect startEffect, SpecialShaderEffect endEffect,
                                SpecialShaderEffect keyEffect) {
        // Each numeric field is start + (end - start) * fraction; for example, opacity 0.2 to 1.0
        // at fraction 0.5 gives 0.6. Fraction is not clamped, so values outside 0..1 extrapolate
        // past either keyframe.
        keyEffect.setOpacity(startEffect.getOpacity() + (endEffect.getOpacity() - startEffect.getOpacity()) * fraction);
        keyEffect.setOrientationX(startEffect.getOrientationX() + (endEffect.getOrientationX() - startEffect.getOrientationX()) * fraction);
        keyEffect.setOrientationY(startEffect.getOrientationY() + (endEffect.getOrientationY() - startEffect.getOrientationY()) * fraction);
        keyEffect.setOrientationZ(startEffect.getOrientationZ() + (endEffect.getOrientationZ() - startEffect.getOrientationZ()) * fraction);
        keyEffect.setIntensity(startEffect.getIntensity() + (endEffect.getIntensity() - startEffect.getIntensity()) * fraction);
        // Parameters and resource path are not blended, so the start keyframe's values hold across
        // the whole span up to the end keyframe.
        keyEffect.setParameters(startEffect.getValueParams());
        keyEffect.setResourceParentPath(startEffect.getResourceParentPath());
    }

    @Override
    protected void onReset(SpecialShaderEffect keyEffect) {
        // Defaults are full opacity, zero orientation and intensity, no parameters and an empty
        // resource path.
        keyEffect.setOpacity(1f);
        keyEffect.setOrientationX(0f);
        keyEffect.setOrientationY(0f);
        keyEffect.setOrientationZ(0f);
        keyEffect.setIntensity(0f);
        keyEffect.setParameters(null);
        keyEffect.setResourceParentPath("");
    }
}
