/*
 * Runs one effects shader pass over the base texture render, with both shaders loaded from asset
 * paths. Uniform locations are looked up on each compile, and every draw uploads the chosen effect
 * index, a looping time value and the output size. The index is held in an AtomicInteger, so
 * setEffectId from another thread is seen by the next draw, and release resets it to 0.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频效果
 *
 * 支持列表
 * 无效果，马赛克，灵魂出窍，抖动，毛刺，幻觉，素描，上下分镜，左右分镜，四分镜，网格化，淡入，淡出，
 * 闪屏，水彩画，油画，卡通
 */
public class EffectRender extends BaseTextureRender {

    private float timeValue = 0f;
    /**
     * Index into EFFECT_NAMES, sent to the shader as mType; 0 is the first entry.
     */
    private AtomicInteger effectId = new AtomicInteger(0);

    private int typeUniform;
    private int pixelWidthUniform;
    private int pixelHeightUniform;
    private int timeUniform;

    public EffectRender() {
        super();
        setVertexShaderAssetPath("shader/effects.vsh");
        setFragmentShaderAssetPath("shader/effects.fsh");
    }

    @Override
    public void onCompileShader(int programId) {
        super.onCompileShader(programId);
        typeUniform = GLES20.glGetUniformLocation(programId, "mType");
        pixelWidthUniform = GLES20.glGetUniformLocation(programId, "mPixelWidth");
        pixelHeightUniform = GLES20.glGetUniformLocation(programId, "mPixelHeight");
        timeUniform = GLES20.glGetUniformLocation(programId, "timeValue");

        // A recompile restarts the animation clock from zero.
        timeValue = 0f;
    }

    @Override
    public void onDraw() {
        super.onDraw();

        // The integer index is uploaded as a float uniform.
        GLES20.glUniform1f(typeUniform, effectId.get());
        // The value grows by 0.033 per draw and wraps once it passes 1: 30 draws reach 0.99, the
        // 31st gives 1.023 and is reset to 0, so a cycle lasts 31 draws.
        timeValue = (float) (timeValue + 0.033);
        if (timeValue > 1f) {
            timeValue = 0f;
        }
        GLES20.glUniform1f(timeUniform, timeValue);
        GLES20.glUniform1f(pixelWidthUniform, getWidth());
        GLES20.glUniform1f(pixelHeightUniform, getHeight());
    }

    @Override
    public void release() {
        super.release();
        effectId.set(0);
    }

    public void setEffectId(int value) {
        // Out-of-range values are ignored and the current effect stays, so mType always lies
        // within the table's bounds.
        if(value < 0 || value >= EFFECT_NAMES.length) {
            return;
        }
        effectId.set(value);
    }
    
    public static final String [] EFFECT_NAMES = {
            "无",
            "马赛克",
            "灵魂出窍",
            "抖动",
            "毛刺",
            "幻觉",
            "素描",
            "上下分镜",
            "左右分镜",
            "四分镜",
            "网格化",
            "淡入",
            "淡出",
            "闪屏",
            "水彩画",
            "油画",
            "卡通"
    };
}
