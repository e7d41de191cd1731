/*
 * Holds one shader effect's parameters: an intensity, an opacity, and for each of the vertex and
 * fragment stages either a shader file path or inline shader source. Setting a stage's path clears
 * that stage's code, and setting its code clears its path, so each stage holds at most one of the
 * two at a time. Every accessor synchronizes on the instance, so a value written on one thread is
 * seen by another thread reading it through the getters.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class ShaderEffect {
    /**
     * 效果值
     */
    private float intensity = 0.5f;

    /**
     * 顶点着色器文件地址
     */
    private String vertexShaderPath;

    /**
     * 片元着色器文件地址
     */
    private String fragmentShaderPath;

    /**
     * 顶点着色器代码
     */
    private String vertexShaderCode;

    /**
     * 片元着色器代码
     */
    private String fragmentShaderCode;

    /**
     * 特效的通用透明度-0-1f，0完全透明，1完全不透明
     */
    private float opacity = 1F;

    public synchronized float getIntensity() {
        return intensity;
    }

    public synchronized void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public synchronized String getVertexShaderPath() {
        return vertexShaderPath;
    }

    /**
     * Clearing the code keeps path and code exclusive; ShaderEffectEvaluator copies code in
     * preference to a path whenever the code is non-empty, so stale code would otherwise override
     * a newly set path.
     */
    public synchronized void setVertexShaderPath(String vertexShaderPath) {
        this.vertexShaderPath = vertexShaderPath;
        this.vertexShaderCode = null;
    }

    public synchronized String getFragmentShaderPath() {
        return fragmentShaderPath;
    }

    public synchronized void setFragmentShaderPath(String fragmentShaderPath) {
        this.fragmentShaderPath = fragmentShaderPath;
        this.fragmentShaderCode = null;
    }

    public synchronized String getVertexShaderCode() {
        return vertexShaderCode;
    }

    public synchronized void setVertexShaderCode(String vertexShaderCode) {
        this.vertexShaderCode = vertexShaderCode;
        this.vertexShaderPath = null;
    }

    public synchronized String getFragmentShaderCode() {
        return fragmentShaderCode;
    }

    public synchronized void setFragmentShaderCode(String fragmentShaderCode) {
        this.fragmentShaderCode = fragmentShaderCode;
        this.fragmentShaderPath = null;
    }

    public synchronized float getOpacity() {
        return opacity;
    }

    /**
     * 设置特效的着色器的不透明度，取值： [0-1]，0 完全透明，1.0完全不透明
     */
    public synchronized void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
