package com.jalnelix.android.lib.media.mediakit.core.render;

public class KeyframeStyleInterpolator extends KeyframeInterpolator<KeyframeStyle> {

    @Override
    protected void blend(float fraction, KeyframeStyle bottom, KeyframeStyle top, KeyframeStyle out) {
        // Numeric fields blend linearly. For example, opacity 0.2 → 1 at 0.5 gives 0.6. The filter
        // name, shader and parameters are not blended and always come from bottom.
        out.setOpacity(bottom.getOpacity() + (top.getOpacity() - bottom.getOpacity()) * fraction);
        out.setRotation(bottom.getRotation() + (top.getRotation() - bottom.getRotation()) * fraction);
        out.setTranslateX(bottom.getTranslateX() + (top.getTranslateX() - bottom.getTranslateX()) * fraction);
        out.setTranslateY(bottom.getTranslateY() + (top.getTranslateY() - bottom.getTranslateY()) * fraction);
        out.setIntensity(bottom.getIntensity() + (top.getIntensity() - bottom.getIntensity()) * fraction);
        out.setScale(bottom.getScale() + (top.getScale() - bottom.getScale()) * fraction);
        out.setShader(bottom.getShader());
        out.setParameters(bottom.getParameters());
        out.setFilterName(bottom.getFilterName());
    }

    @Override
    protected void reset(KeyframeStyle out) {
        // Reset uses an intensity of 0, not Style's 0.5 default, along with a null parameter list and
        // an empty filter name.
        out.setOpacity(1.f);
        out.setRotation(0.f);
        out.setTranslateX(0.f);
        out.setTranslateY(0.f);
        out.setIntensity(0.f);
        out.setScale(1.f);
        out.setShader(null);
        out.setParameters(null);
        out.setFilterName("");
    }
}
