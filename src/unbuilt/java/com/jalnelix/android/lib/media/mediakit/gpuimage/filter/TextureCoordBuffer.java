/*
 * Runs the effects vertex and fragment shaders from assets. It passes them an effect type, the
 * output size in pixels and a time value that loops from 0 to 1 for animated effects.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureCoordBuffer extends VertexCoords {
    public static final String[] EFFECT_NAMES = new String[]{"无", "马赛克", "灵魂出窍", "抖动", "毛刺",
            "幻觉", "素描", "上下分镜", "左右分镜", "四分镜", "网格化", "淡入", "淡出", "闪屏", "水彩画", "油画", "卡通"};
    private float time = 0;
    private int typeLocation;
    /**
     * Held atomically so it can be read while drawing and reset on release; it is sent to the
     * shader as a float.
     */
    private AtomicInteger effectType = new AtomicInteger(0);
    private int pixelWidthLocation;
    private int pixelHeightLocation;
    private int timeLocation;

    public TextureCoordBuffer() {
        setVertexShaderPath("shader/effects.vsh");
        setFragmentShaderPath("shader/effects.fsh");
    }

    @Override
    public void findLocations(int id) {
        super.findLocations(id);
        typeLocation = GLES20.glGetUniformLocation(id, "mType");
        pixelWidthLocation = GLES20.glGetUniformLocation(id, "mPixelWidth");
        pixelHeightLocation = GLES20.glGetUniformLocation(id, "mPixelHeight");
        timeLocation = GLES20.glGetUniformLocation(id, "timeValue");
        // Reloading the program restarts the animation at 0.
        time = 0;
    }

    @Override
    public void bindDrawState() {
        super.bindDrawState();
        GLES20.glUniform1f(typeLocation, effectType.get());

        // Time grows by 0.033 per drawn frame and wraps once it passes 1.0. After 30 frames it is
        // about 0.99, the 31st step gives about 1.023, and it resets to 0.
        time = (float) (time + 0.033);
        if (time > 1.0) {
            time = 0f;
        }
        GLES20.glUniform1f(timeLocation, time);

        GLES20.glUniform1f(pixelWidthLocation, getWidth());
        GLES20.glUniform1f(pixelHeightLocation, getHeight());
    }

    @Override
    public void onRelease() {
        super.onRelease();
        effectType.set(0);
    }
}
