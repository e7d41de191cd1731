/*
 * Computes one frame's state of a VideoEffect into a caller-supplied effect object. evaluate picks
 * the start and end effects, copies the shader source from the start effect, derives an eased time
 * fraction, and hands the rest to the subclass through onEvaluate. When neither end exists, it
 * clears every shader source and calls onReset instead, and onEvaluate is not called.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.animation.TimeInterpolator;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

public abstract class ShaderEffectEvaluator<T extends ShaderEffect> {

    /**
     * 执行特效相关计算
     * @param timeMs 当前播放帧时间 ms
     * @param videoEffect 视频特效
     * @param keyValue 执行计算后结果放入keyValue中
     */
    public final void evaluate(int timeMs, VideoEffect<T> videoEffect, T keyValue) {
        T startValue = videoEffect.getStartEffect();
        T endValue = videoEffect.getEndEffect();
        if (startValue == null && endValue == null) {
            keyValue.setVertexShaderPath(null);
            keyValue.setFragmentShaderPath(null);
            keyValue.setVertexShaderCode(null);
            keyValue.setFragmentShaderCode(null);
            onReset(keyValue);
            return;
        }
        // A missing end is filled from the other, so onEvaluate always gets two non-null effects,
        // and a one-sided effect stays constant over time.
        if (startValue == null) {
            startValue = endValue;
        }
        if (endValue == null) {
            endValue = startValue;
        }

        // Shader source comes from the start effect only. Inline code wins when non-empty,
        // otherwise the path is copied, and each setter clears its counterpart in keyValue.
        if (!TextUtils.isEmpty(startValue.getVertexShaderCode())) {
            keyValue.setVertexShaderCode(startValue.getVertexShaderCode());
        } else {
            keyValue.setVertexShaderPath(startValue.getVertexShaderPath());
        }
        if (!TextUtils.isEmpty(startValue.getFragmentShaderCode())) {
            keyValue.setFragmentShaderCode(startValue.getFragmentShaderCode());
        } else {
            keyValue.setFragmentShaderPath(startValue.getFragmentShaderPath());
        }
        int currentTimeMs = timeMs - videoEffect.getStartTimeMs();
        int durationTimeMs = videoEffect.getDurationTimeMs();
        TimeInterpolator interpolator = videoEffect.getInterpolator();
        float fraction = 0;
        // Fraction stays 0 when the duration is 0 or there is no interpolator. Example: start 1000
        // ms, duration 2000 ms, timeMs 2000 gives 0.5 before easing; timeMs 4000 clamps to 1.
        if (durationTimeMs != 0 && interpolator != null) {
            fraction = MathUtil.clamp(1.0f * currentTimeMs / durationTimeMs, 0.0f, 1.0f);
            fraction = interpolator.getInterpolation(fraction);
        }

        /*
         * 特效可能需要换纹理材质，
         * 或者换成自定义颜色，
         * 或者动态调整着色器上的某个属性等等
         * 在此回调，由子类去填充所需的变化
         * 子类需要负责填充
         */
        onEvaluate(fraction, startValue, endValue, keyValue);
    }

    /**
     * 需要子类实现，填充当前帧的开始和结束属性的值T
     * @param fraction  图层所处时间的百分比 0-1
     * @param startEffect 开始效果
     * @param endEffect  结束效果
     * @param keyEffect  关键帧效果
     */
    protected abstract void onEvaluate(float fraction, T startEffect, T endEffect, T keyEffect);

    /**
     * T的默认值配置
     * @param defaultValue 默认值填充
     */
    protected abstract void onReset(T defaultValue);
}
