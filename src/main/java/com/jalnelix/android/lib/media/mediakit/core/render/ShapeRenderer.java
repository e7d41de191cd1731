/*
 * Extends ParamRenderer with shape uniforms. bindLocations finds their locations by name after the
 * base ones, and applyParams uploads the current ShapeParams after the base uniforms on each draw.
 * The constructor sets no shaders, so the base ones stay in use unless others are set. The shape
 * uniforms only take effect in a shader that declares them.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.graphics.Color;
import android.opengl.GLES20;

class ShapeRenderer extends ParamRenderer<ShapeParams> {

    private int dimensionLocation;
    private int opacityLocation2;
    private int radiusLocation;
    private int fillColorLocation;
    private int reverseLocation;
    private int positionLocation;
    private int angleLocation;
    private int roundnessLocation;

    public ShapeRenderer() {

    }

    @Override
    protected void applyParams(ShapeParams param, int width, int height, int textureWidth, int textureHeight) {
        // param is never null here, because drawFrame returns before this hook when params is
        // null.
        super.applyParams(param, width, height, textureWidth, textureHeight);
        GLES20.glUniform2f(dimensionLocation, param.getWidth(), param.getHeight());
        GLES20.glUniform3f(positionLocation, param.getPositionX(), param.getPositionY(), param.getPositionZ());
        // Each channel is taken from the ARGB int and divided by 255: 0x80FF0000 gives (1, 0, 0,
        // about 0.502).
        int fillColor = param.getFillColor();
        float[] rgba = new float[]{
                (float) Color.red(fillColor) / 0xFF,
                (float) Color.green(fillColor) / 0xFF,
                (float) Color.blue(fillColor) / 0xFF,
                (float) Color.alpha(fillColor) / 0xFF
        };

        GLES20.glUniform4f(fillColorLocation, rgba[0], rgba[1], rgba[2], rgba[3]);
        GLES20.glUniform1f(reverseLocation, param.getReverse());
        GLES20.glUniform1f(opacityLocation2, param.getOpacity());
        GLES20.glUniform1f(roundnessLocation, param.getRoundness());
        GLES20.glUniform1f(radiusLocation, param.getRadius());
        GLES20.glUniform1f(angleLocation, param.getAngle());

    }

    @Override
    protected void bindLocations(int mProgram) {
        super.bindLocations(mProgram);
        dimensionLocation = GLES20.glGetUniformLocation(mProgram, "iDimension");
        positionLocation = GLES20.glGetUniformLocation(mProgram, "iPosition");
        fillColorLocation = GLES20.glGetUniformLocation(mProgram, "iFillColor");
        reverseLocation = GLES20.glGetUniformLocation(mProgram, "iReverse");
        opacityLocation2 = GLES20.glGetUniformLocation(mProgram, "iOpacity");
        roundnessLocation = GLES20.glGetUniformLocation(mProgram, "iRoundness");
        radiusLocation = GLES20.glGetUniformLocation(mProgram, "iRadius");
        dimensionLocation = GLES20.glGetUniformLocation(mProgram, "iDimension");
        angleLocation = GLES20.glGetUniformLocation(mProgram, "iAngle");

    }

    /**
     * Left empty, so textureMatrix is neither reset nor aspect-fitted here and keeps whatever
     * values it already holds.
     */
    @Override
    protected void updateMatrix(float textureWidth, float textureHeight, float viewWidth, float viewHeight) {

    }
}
