/*
 * Holds the settings for a blend pass behind synchronized accessors. The level is sent to the
 * shader as iBlendMode. The source paths form two exclusive pairs, file with asset and resource
 * with URL: setting either member of a pair clears its partner, which keeps BlendFilter.setParams
 * from seeing both.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * @description: 混合渲染参数控制类
 */
public class BlendParams extends Style {
    /**
     * Blend formula index; whole values from 0 to 19 select a formula in BlendFilter's shader.
     */
    private int level;
    private boolean enabled;
    private String filePath;
    private String assetPath;
    private String resourcePath;
    private String url;
    private boolean reversed;

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setLevel(int level) {
        this.level = level;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized String getFilePath() {
        return filePath;
    }

    /**
     * Clearing assetPath lets BlendFilter.setParams, which prefers the asset path, fall through to
     * this file path.
     */
    public synchronized void setFilePath(String filePath) {
        this.filePath = filePath;
        assetPath = null;
    }

    public synchronized String getAssetPath() {
        return assetPath;
    }

    public synchronized void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
        filePath = null;
    }

    public synchronized String getResourcePath() {
        return resourcePath;
    }

    /**
     * Clearing url makes the resource path the one BlendFilter.setParams loads.
     */
    public synchronized void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
        url = null;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized void setUrl(String url) {
        this.url = url;
        resourcePath = null;
    }

    /**
     * Package-private flag that BlendFilter.setParams checks before loading any source.
     */
    synchronized boolean isReversed() {
        return reversed;
    }

    synchronized void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
