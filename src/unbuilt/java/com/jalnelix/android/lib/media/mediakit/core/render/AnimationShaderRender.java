/*
 * Renders an AnimationShaderEffect through the parent shader pipeline and adds an iCenter uniform,
 * computed from the offsets set through the two setters.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;

/**
 * 动画Shader渲染器
 */
class AnimationShaderRender extends ShaderEffectRender<AnimationShaderEffect> {

    private int iCenterLocation;
    private float transformOffsetX;
    private float transformOffsetY;

    public AnimationShaderRender() {
    }

    @Override
    protected void onProgramChange(int programHandle) {
        super.onProgramChange(programHandle);
        // Uniform locations belong to a program, so iCenter is looked up again whenever the
        // program changes, before any render uses it.
        iCenterLocation = GLES20.glGetUniformLocation(programHandle, "iCenter");
    }

    @Override
    protected void onShaderEffectRender(AnimationShaderEffect effect, int surfaceWidth, int surfaceHeight, int textureWidth, int textureHeight) {
        super.onShaderEffectRender(effect, surfaceWidth, surfaceHeight, textureWidth, textureHeight);
        // 将偏移从[-1,1]映射到[0,1]
        GLES20.glUniform2f(iCenterLocation, transformOffsetX / 2 + 0.5f, transformOffsetY / 2 + 0.5f);
    }

    public void setTransformOffsetX(float transformOffsetX) {
        this.transformOffsetX = transformOffsetX;
    }

    public void setTransformOffsetY(float transformOffsetY) {
        this.transformOffsetY = transformOffsetY;
    }
}
