/*
 * Holds a layer's blend mode together with an alternative "blend behind" shader pair, with every
 * accessor synchronized on the effect so render and caller threads see consistent values. For each
 * shader stage the path and the inline code exclude each other: setting one clears the other, so
 * after any setter at most one of the pair is non-null. The package-private currentBlendBehind
 * flag is kept apart from the public blendBehind flag and is reachable only from inside this
 * package.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * 图层混合着色器效果
 */
public class BlendShaderEffect extends ShaderEffect {

    /**
     * Separate from blendBehind and only readable or writable through the package-private
     * accessors below, so code outside the package cannot change it.
     */
    private boolean currentBlendBehind;

    /**
     * layer的混合模式
     */
    private int blendMode;

    /**
     * layer是否支持多层涂抹
     */
    private boolean blendBehind;

    /**
     * 多层涂抹顶点着色器路径
     */
    private String blendBehindVertexShaderPath;

    /**
     * 多层涂抹片段着色器代码
     */
    private String blendBehindFragmentShaderCode;

    /**
     * 多层涂抹片段着色器路径
     */
    private String blendBehindFragmentShaderPath;

    /**
     * 多层涂抹顶点着色器代码
     */
    private String blendBehindVertexShaderCode;

    public synchronized int getBlendMode() {
        return blendMode;
    }

    public synchronized void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public synchronized boolean isBlendBehind() {
        return blendBehind;
    }

    public synchronized void setBlendBehind(boolean blendBehind) {
        this.blendBehind = blendBehind;
    }

    public synchronized String getBlendBehindVertexShaderPath() {
        return blendBehindVertexShaderPath;
    }

    /**
     * Setting a vertex path drops any inline vertex code. A later setBlendBehindVertexShaderCode
     * call drops the path in turn, so the last setter called wins.
     */
    public synchronized void setBlendBehindVertexShaderPath(String blendBehindVertexShaderPath) {
        this.blendBehindVertexShaderPath = blendBehindVertexShaderPath;
        this.blendBehindVertexShaderCode = null;
    }

    public synchronized String getBlendBehindVertexShaderCode() {
        return blendBehindVertexShaderCode;
    }

    /**
     * Mirror of the path setter: the inline code replaces any vertex shader path, which becomes
     * null.
     */
    public synchronized void setBlendBehindVertexShaderCode(String blendBehindVertexShaderCode) {
        this.blendBehindVertexShaderCode = blendBehindVertexShaderCode;
        this.blendBehindVertexShaderPath = null;
    }

    public synchronized String getBlendBehindFragmentShaderCode() {
        return blendBehindFragmentShaderCode;
    }

    /**
     * Inline fragment code and the fragment path replace each other in the same way as the vertex
     * pair.
     */
    public synchronized void setBlendBehindFragmentShaderCode(String blendBehindFragmentShaderCode) {
        this.blendBehindFragmentShaderCode = blendBehindFragmentShaderCode;
        this.blendBehindFragmentShaderPath = null;
    }

    public synchronized String getBlendBehindFragmentShaderPath() {
        return blendBehindFragmentShaderPath;
    }

    public synchronized void setBlendBehindFragmentShaderPath(String blendBehindFragmentShaderPath) {
        this.blendBehindFragmentShaderPath = blendBehindFragmentShaderPath;
        this.blendBehindFragmentShaderCode = null;
    }

    synchronized boolean isCurrentBlendBehind() {
        return currentBlendBehind;
    }

    synchronized void setCurrentBlendBehind(boolean currentBlendBehind) {
        this.currentBlendBehind = currentBlendBehind;
    }
}
