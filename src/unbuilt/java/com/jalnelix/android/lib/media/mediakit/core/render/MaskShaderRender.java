/*
 * Feeds a MaskShaderEffect's parameters into a GL shader program. When the program changes,
 * onProgramChange caches the location of each mask uniform by name. On each render,
 * onShaderEffectRender writes the effect's dimension, position, fill colour, reverse flag,
 * opacity, roundness, radius and angle into those cached locations. The cached locations belong to
 * the program they were read from, so they have to be refreshed whenever the program changes.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.graphics.Color;
import android.opengl.GLES20;

class MaskShaderRender extends ShaderEffectRender<MaskShaderEffect> {
    private int iDimensionLocation;
    private int iPositionLocation;
    private int iFillColorLocation;
    private int iReverseLocation;
    private int iOpacityLocation;
    private int iRoundnessLocation;
    private int iRadiusLocation;
    private int iAngleLocation;

    /**
     * The body is empty, so the inherited default texture matrix is left as it is.
     */
    @Override
    protected void calculateDefaultTextureMatrix(float tw, float th, float vw, float vh) {
        //不修改默认配置
    }

    @Override
    protected void onShaderEffectRender(MaskShaderEffect effect, int viewportWidth, int viewportHeight, int contentWidth, int contentHeight) {
        // The superclass's render setup runs before any mask uniform is written.
        super.onShaderEffectRender(effect, viewportWidth, viewportHeight, contentWidth, contentHeight);
        GLES20.glUniform2f(iDimensionLocation, effect.getDimensionX(), effect.getDimensionY());
        GLES20.glUniform3f(iPositionLocation, effect.getOffsetX(), effect.getOffsetY(), effect.getOffsetZ());
        // The packed ARGB int is split into channels, each scaled from 0–255 to 0–1; for example,
        // 0x80FF0000 becomes red 1, green 0, blue 0, alpha about 0.502.
        int fillColor = effect.getFillColor();
        float fillR = Color.red(fillColor) / (float) 255;
        float fillG = Color.green(fillColor) / (float) 255;
        float fillB = Color.blue(fillColor) / (float) 255;
        float fillA = Color.alpha(fillColor) / (float) 255;
        GLES20.glUniform4f(iFillColorLocation, fillR, fillG, fillB, fillA);
        GLES20.glUniform1f(iReverseLocation, effect.getReverse());
        GLES20.glUniform1f(iOpacityLocation, effect.getOpacity());
        GLES20.glUniform1f(iRoundnessLocation, effect.getRoundness());
        GLES20.glUniform1f(iRadiusLocation, effect.getRadius());
        GLES20.glUniform1f(iAngleLocation, effect.getAngle());
    }

    public MaskShaderRender() {

    }

    @Override
    protected void onProgramChange(int programId) {
        // GL returns -1 for a uniform name the program does not declare, and writes to location -1
        // are ignored, so a shader may omit any of these uniforms.
        super.onProgramChange(programId);
        iDimensionLocation = GLES20.glGetUniformLocation(programId, "iDimension");
        iPositionLocation = GLES20.glGetUniformLocation(programId, "iPosition");
        iFillColorLocation = GLES20.glGetUniformLocation(programId, "iFillColor");
        iReverseLocation = GLES20.glGetUniformLocation(programId, "iReverse");
        iOpacityLocation = GLES20.glGetUniformLocation(programId, "iOpacity");
        iRoundnessLocation = GLES20.glGetUniformLocation(programId, "iRoundness");
        iRadiusLocation = GLES20.glGetUniformLocation(programId, "iRadius");
        iDimensionLocation = GLES20.glGetUniformLocation(programId, "iDimension");
        iAngleLocation = GLES20.glGetUniformLocation(programId, "iAngle");
    }
}
