/*
 * Draws a CenterEffect through ParamRenderer and also sets the shader's iCenter uniform from a
 * stored center offset. The setters store the offset, and applyParams reads it only when the
 * filter draws, so it must be set before drawing.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;

class CenterOffsetFilter extends ParamRenderer<CenterEffect> {
    private int centerLocation;
    private float centerX;
    private float centerY;

    public CenterOffsetFilter() {
        super();
    }

    @Override
    protected void bindLocations(int program) {
        super.bindLocations(program);
        centerLocation = GLES20.glGetUniformLocation(program, "iCenter");
    }

    @Override
    protected void applyParams(CenterEffect params, int viewportWidth, int viewportHeight, int textureWidth, int textureHeight) {
        super.applyParams(params, viewportWidth, viewportHeight, textureWidth, textureHeight);
        // Maps an offset in the range -1 to 1 into 0 to 1 texture space. For example, centerX 0.4
        // gives 0.5 + 0.2 = 0.7, and zero gives the middle, 0.5.
        GLES20.glUniform2f(centerLocation, 0.5f + (centerX / 2f), 0.5f + (centerY / 2f));
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }
}
