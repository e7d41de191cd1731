/*
 * Base style values shared by the render parameter types: image and video references, each local
 * or remote, plus intensity and opacity. Every accessor is synchronized on the instance. Single
 * reads and writes are therefore atomic, but a sequence of calls is not.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class Style {
    private String localVideo;
    private String localImage;
    private String remoteImage;
    private String remoteVideo;
    /**
     * intensity defaults to 0.5 and opacity to 1, which is fully opaque.
     */
    private float intensity = 0.5f;
    private float opacity = 1f;

    public synchronized float getIntensity() {
        return intensity;
    }

    public synchronized void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public synchronized String getLocalImage() {
        return localImage;
    }

    /**
     * Local and remote references of one kind exclude each other: setting either clears the other,
     * even when the new value is null. So setLocalImage(null) leaves no image at all.
     */
    public synchronized void setLocalImage(String localImage) {
        this.localImage = localImage;
        this.remoteImage = null;
    }

    public synchronized String getLocalVideo() {
        return localVideo;
    }

    public synchronized void setLocalVideo(String localVideo) {
        this.localVideo = localVideo;
        this.remoteVideo = null;
    }

    public synchronized String getRemoteImage() {
        return remoteImage;
    }

    public synchronized void setRemoteImage(String remoteImage) {
        this.remoteImage = remoteImage;
        this.localImage = null;
    }

    public synchronized String getRemoteVideo() {
        return remoteVideo;
    }

    public synchronized void setRemoteVideo(String remoteVideo) {
        this.remoteVideo = remoteVideo;
        this.localVideo = null;
    }

    public synchronized float getOpacity() {
        return opacity;
    }

    public synchronized void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
