/*
 * Supplies one blank, fully transparent RGBA texture as an endless video track, sized by the max
 * texture width and height. prepare() needs both maxima to be positive. It creates its own EGL
 * buffer surface on the given context, allocates the texture, clears it through a temporary
 * framebuffer, and describes it with an AVC MediaFormat of the same size. After that, nextFrame()
 * returns that one texture with a time stamp stepping by 1/30 s, and seekTo() repositions the step
 * counter. release() deletes the texture and the surface, and the data source is ignored
 * throughout.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.media.MediaFormat;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.MediaMetaData;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglBufferSurface;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;

public class WDTextureDecodeProcessor implements VideoDecodeProcessor {

    private static long FRAME_INTERVAL_TIME_US = 1000000 / 30;

    private int textureId;

    private EglContext eglContext;

    private EglBufferSurface bufferSurface;

    private boolean prepared = false;

    private boolean isFindTrack = false;

    private int textureHeight = 0;
    private int textureWidth = 0;

    private MediaFormat mediaFormat;

    private int maxTextureWidth = -1;
    private int maxTextureHeight = -1;

    /**
     * release() sets this to -1, and nextFrame() normalizes negative values back to 0.
     */
    private long frameIndex = 0;

    @Override
    public void setEglContext(EglContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public void setMaxTextureWidth(int maxTextureWidth) {
        this.maxTextureWidth = maxTextureWidth;
    }

    @Override
    public void setMaxTextureHeight(int maxTextureHeight) {
        this.maxTextureHeight = maxTextureHeight;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
    }

    @Override
    public void prepare() {
        if (prepared) return;
        // Without a positive size there is nothing to allocate, so the track is reported invalid
        // and the processor stays unprepared.
        if (maxTextureWidth <= 0 || maxTextureHeight <= 0) {
            isFindTrack = false;
            return;
        }
        textureWidth = maxTextureWidth;
        textureHeight = maxTextureHeight;
        // A surface is always created here, which requires setEglContext() to be called before
        // prepare(). It is the context in which the texture is created and later deleted.
        bufferSurface = new EglBufferSurface();
        bufferSurface.setBufferWidth(textureWidth);
        bufferSurface.setBufferHeight(textureHeight);
        bufferSurface.setEglContext(eglContext);
        bufferSurface.prepare();
        bufferSurface.makeCurrent();

        // allocate an empty texture and clear it to transparent through a temporary framebuffer
        this.textureId = GlUtils.createTexture();
        // Passing null data allocates storage with undefined contents, which is why the texture is
        // cleared next.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int frameBufferId = GlUtils.createFramebuffer();
        // Attaching the texture to the framebuffer makes glClear write zero RGBA into it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glFlush();
        // The default framebuffer is rebound before the temporary one is deleted. The texture
        // keeps its cleared contents.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtils.deleteFramebuffer(frameBufferId);

        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, textureWidth, textureHeight);

        prepared = true;
        isFindTrack = true;
    }

    @Override
    public MediaMetaData getMediaMetaData() {
        return null;
    }

    @Override
    public void setRotation(int degree) {

    }

    @Override
    public void nextFrame(VideoFrame frame) {
        if (!prepared) {
            frame.setPresentationTime(-1);
            frame.setTextureId(-1);
            frame.setTextureSize(0, 0);
            return;
        }
        if (frameIndex < 0) frameIndex = 0;
        frame.setTextureId(textureId);
        // For example, the third call (index 2) is stamped 2 * 33333 = 66666 microseconds.
        frame.setPresentationTime(frameIndex * FRAME_INTERVAL_TIME_US);
        frame.setTextureSize(textureWidth, textureHeight);
        frameIndex++;
    }

    @Override
    public void seekTo(long position) {
        position = Math.max(position, 0);
        // For example, seeking to 1000000 gives 1000000 / 33333 = 30, so the next frame is stamped
        // 999990.
        frameIndex = position / FRAME_INTERVAL_TIME_US;
    }

    @Override
    public void release() {
        // The texture is deleted only when a surface exists to make current and the id is
        // positive. textureId is then set to -1, so repeated calls skip the delete.
        if (bufferSurface != null && textureId > 0) {
            bufferSurface.makeCurrent();
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        frameIndex = -1;
        textureId = -1;
        prepared = false;
        textureWidth = 0;
        textureHeight = 0;
        isFindTrack = false;
        mediaFormat = null;
        if (bufferSurface != null) {
            bufferSurface.release();
            bufferSurface = null;
        }

    }

    @Override
    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    @Override
    public long getDuration() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isValidTrack() {
        return isFindTrack;
    }

    @Override
    public int getVideoHeight() {
        // The video size is the texture size, since no other source size exists.
        return textureHeight;
    }

    @Override
    public int getVideoWidth() {
        return textureWidth;
    }

    @Override
    public int getTextureHeight() {
        return textureHeight;
    }

    @Override
    public int getTextureWidth() {
        return textureWidth;
    }

}
