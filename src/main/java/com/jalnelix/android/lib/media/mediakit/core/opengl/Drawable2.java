package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.text.TextUtils;

import java.nio.FloatBuffer;

/**
 * A GlFilter drawn from its shaders and the media its parameters name: subclasses look up their
 * locations in bindLocations, load what they sample in loadTextures (again whenever the media
 * change) and draw in drawFrame.
 */
public abstract class Drawable2 extends GlFilter {
    /**
     * The projection applied to the vertices (the shaders' pMatrix).
     */
    protected final float[] vertexMatrix = projectionMatrix;
    private String localImage;
    private String localVideo;
    private String remoteImage;
    private String remoteVideo;
    private boolean texturesLoaded;

    protected abstract void bindLocations(int programId);

    protected abstract void drawFrame(int width, int height);

    /**
     * Loads the textures the next draw samples; called again after the media change.
     */
    protected void loadTextures() {
    }

    protected void releaseTextures() {
    }

    /**
     * The textures are loaded again before the next draw.
     */
    protected void invalidateTextures() {
        texturesLoaded = false;
    }

    @Override
    protected final void fetchLocations(int programId) {
        bindLocations(programId);
    }

    @Override
    protected final void onDraw(int width, int height) {
        drawFrame(width, height);
    }

    @Override
    protected void onRender() {
        if (!texturesLoaded) {
            releaseTextures();
            loadTextures();
            texturesLoaded = true;
        }
        super.onRender();
    }

    @Override
    protected void delete() {
        releaseTextures();
        super.delete();
    }

    public void setVertexShader(String code) {
        setVertexFileKey(code);
    }

    public void setFragmentShader(String code) {
        setFragmentFileKey(code);
    }

    /**
     * The fragment shader from the app's asset of this name.
     */
    public void loadAsset(String name) {
        setFragmentAssetKey(name);
    }

    /**
     * The fragment shader from the file at this path.
     */
    public void loadFile(String path) {
        setFragmentRawKey(path);
    }

    /**
     * The vertex shader from the app's asset of this name.
     */
    public void loadResource(String name) {
        setVertexAssetKey(name);
    }

    /**
     * The vertex shader from the file at this path.
     */
    public void loadUrl(String path) {
        setVertexRawKey(path);
    }

    public void setLocalImage(String localImage) {
        if (!TextUtils.equals(this.localImage, localImage)) {
            this.localImage = localImage;
            invalidateTextures();
        }
    }

    public void setLocalVideo(String localVideo) {
        if (!TextUtils.equals(this.localVideo, localVideo)) {
            this.localVideo = localVideo;
            invalidateTextures();
        }
    }

    public void setRemoteImage(String remoteImage) {
        if (!TextUtils.equals(this.remoteImage, remoteImage)) {
            this.remoteImage = remoteImage;
            invalidateTextures();
        }
    }

    public void setRemoteVideo(String remoteVideo) {
        if (!TextUtils.equals(this.remoteVideo, remoteVideo)) {
            this.remoteVideo = remoteVideo;
            invalidateTextures();
        }
    }

    protected String getLocalImage() {
        return localImage;
    }

    protected String getLocalVideo() {
        return localVideo;
    }

    protected String getRemoteImage() {
        return remoteImage;
    }

    protected String getRemoteVideo() {
        return remoteVideo;
    }

    protected FloatBuffer getVertexBuffer() {
        return getPositionBuffer();
    }

    protected FloatBuffer getTextureCoordinateBuffer() {
        return getTextureCoordBuffer();
    }
}
