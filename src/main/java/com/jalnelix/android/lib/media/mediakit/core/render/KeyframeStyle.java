/*
 * Holds keyframe values on top of Style's media references, intensity and opacity: rotation,
 * translation and scale, a filter name with its parameter list, and a shader string.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.ArrayList;
import java.util.List;

public class KeyframeStyle extends Style {
    private String filterName;
    private float rotation;
    private float translateX;
    private float translateY;
    /**
     * A new instance starts with scale 0, and KeyframeStyleInterpolator.reset sets it to 1.
     */
    private float scale;
    private String shader;

    /**
     * The list is stored and returned by reference, not copied. It can be null after
     * KeyframeStyleInterpolator.reset.
     */
    private List<ValueParameter> parameters = new ArrayList<>();

    public KeyframeStyle() {

    }

    public synchronized void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public synchronized void setParameters(List<ValueParameter> parameters) {
        this.parameters = parameters;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getTranslateX() {
        return translateX;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public synchronized float getScale() {
        return scale;
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized String getShader() {
        return shader;
    }

    public synchronized void setShader(String shader) {
        this.shader = shader;
    }

    public synchronized String getFilterName() {
        return filterName;
    }

    public synchronized List<ValueParameter> getParameters() {
        return parameters;
    }
}
