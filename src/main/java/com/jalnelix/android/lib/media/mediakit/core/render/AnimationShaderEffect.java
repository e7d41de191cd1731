package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * 动画Shader效果类
 */
public class AnimationShaderEffect extends PostShaderEffect {
}
