/*
 * Holds the extra state of a shader effect: an orientation vector, a list of value parameters and
 * the folder their resources come from. Each accessor uses the object's lock, so each single read
 * and write is atomic on its own.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.List;

/**
 * A shader effect with its own uniforms: an orientation vector and named parameters whose texture
 * files lie under the resource parent path.
 */
public class SpecialShaderEffect extends ShaderEffect {
    private float orientationX;
    private float orientationY;
    /**
     * The three components are set by separate calls, so a reader between them can see a mix of
     * old and new values.
     */
    private float orientationZ;
    private List<ValueParameter> valueParams;
    private String resourceParentPath;

    public synchronized float getOrientationX() {
        return orientationX;
    }

    public synchronized void setOrientationX(float orientationX) {
        this.orientationX = orientationX;
    }

    public synchronized float getOrientationY() {
        return orientationY;
    }

    public synchronized void setOrientationY(float orientationY) {
        this.orientationY = orientationY;
    }

    public synchronized float getOrientationZ() {
        return orientationZ;
    }

    public synchronized void setOrientationZ(float orientationZ) {
        this.orientationZ = orientationZ;
    }

    public synchronized List<ValueParameter> getValueParams() {
        return valueParams;
    }

    public synchronized void setParameters(List<ValueParameter> parameters) {
        // The caller's list itself is kept and returned by the getter, so later changes to that
        // list show up here.
        this.valueParams = parameters;
    }

    public synchronized String getResourceParentPath() {
        return resourceParentPath;
    }

    public synchronized void setResourceParentPath(String resourceParentPath) {
        this.resourceParentPath = resourceParentPath;
    }
}
