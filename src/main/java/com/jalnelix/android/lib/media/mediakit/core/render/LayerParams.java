/*
 * Holds layer settings behind synchronized accessors. Only name and level have setters here, so
 * label stays null and opacity2 and threshold keep their starting values of 1 and 0.5.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * @description: 分层渲染参数控制
 */
public class LayerParams extends Style {
    private String name;
    private float level;
    private String label;
    private float  opacity2    = 1f;
    private float  threshold   = 0.5f;


    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }


    public synchronized float getLevel() {
        return level;
    }

    public synchronized void setLevel(float level) {
        this.level = level;
    }

    public synchronized String getLabel() {
        return label;
    }


    public synchronized float getOpacity2() {
        return opacity2;
    }

    public synchronized float getThreshold() {
        return threshold;
    }


}
