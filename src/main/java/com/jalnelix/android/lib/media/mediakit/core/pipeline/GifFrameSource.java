/*
 * Plays a GIF layer as timed frames. onPrepare opens the file and builds a GifTexImage2D decoder.
 * onStart reads the frame count, creates a 2D texture and a drawer with its own vertex shader, and
 * then runs the base start, which seeks to 0. A seek maps a time to a frame index using the
 * layer's frame rate. Each frame request uploads the decoder's current frame into the GIF texture
 * and draws it into the shared output texture at the scaled size. The stream ends once the index
 * passes the last frame.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.opengl.GLES20;
import android.os.ParcelFileDescriptor;

import com.jalnelix.android.lib.media.mediakit.core.layer.GifLayer;
import com.jalnelix.android.lib.media.mediakit.core.opengl.EglManager;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.TextureDrawer;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;

import java.io.IOException;

import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.GifTexImage2D;
import pl.droidsonroids.gif.InputSource;

/**
 * Gif
 */
public class GifFrameSource extends FrameRenderer<GifLayer> {
    private GlTexture gifTexture;
    private GifTexImage2D gifDecoder;
    private TextureDrawer shaderProgram;
    private int currentIndex = 0;
    private int frameCount;

    public GifFrameSource(GifLayer frameSource, FrameConfig frameConfig) {
        super(frameSource, frameConfig);
    }

    @Override
    protected void attachTexture(TextureFrame texture) {
        // The upload goes to whichever texture is bound, so gifTexture is bound first and unbound
        // afterwards.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gifTexture.getTextureId());
        EglManager.checkGlError();
        gifDecoder.glTexImage2D(GLES20.GL_TEXTURE_2D, 0);
        EglManager.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        EglManager.checkGlError();
        shaderProgram.setWidth(getScaledWidth());
        shaderProgram.setHeight(getScaledHeight());
        texture.getRenderTarget().drawFrom(shaderProgram);
    }

    @Override
    protected void onSeekDelta(int delta, int ms) {
        int frameRate = getFrameSource().getFrameRate();
        if (frameRate <= 0) {
            currentIndex = 0;
        } else {
            // At 10 frames per second, 2500 ms gives index 25. The decoder is clamped to
            // frameCount - 1, but currentIndex keeps 25 so that isEndOfStream can see it. A rate
            // of zero or less keeps every seek on frame 0.
            currentIndex = ms * frameRate / 1000;
        }
        gifDecoder.seekToFrame(Math.min(currentIndex, frameCount - 1));
    }

    @Override
    protected void onSeek(int ms) {
        seek(ms);
    }

    @Override
    protected void onSizeChanged(int scaledWidth, int scaledHeight) {

    }

    @Override
    protected boolean isEndOfStream() {
        return currentIndex >= frameCount;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        gifDecoder.recycle();
        shaderProgram.release();
        gifTexture.release();
    }

    @Override
    protected boolean onPrepare() {
        if (!super.onPrepare()) {
            return false;
        }
        ParcelFileDescriptor fd = null;
        try {
            fd = FileUtils.getParcelFileDescriptor(getFrameSource().getFile().getAbsolutePath());
            gifDecoder = new GifTexImage2D(new InputSource.FileDescriptorSource(fd.getFileDescriptor()), new GifOptions());
        } catch (IOException e) {
            gifDecoder = null;
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // An IOException leaves gifDecoder null, so prepare fails and onStart never runs.
        return gifDecoder != null;
    }

    @Override
    protected void onStart() {
        frameCount = gifDecoder.getNumberOfFrames();
        gifTexture = GlTexture.obtainTexture2D();
        shaderProgram = new TextureDrawer();
        // This vertex shader flips the vertical texture coordinate, so a point at y 0.2 samples
        // 0.8.
        shaderProgram.setVertexFileKey("precision highp float;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform mat4 pMatrix;\n" +
                "uniform mat4 tMatrix;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = pMatrix*position;\n" +
                "    textureCoordinate = (tMatrix * inputTextureCoordinate).xy;\n" +
                "    textureCoordinate.y = 1.0-textureCoordinate.y;\n" +
                "}");
        shaderProgram.setInputTexture(gifTexture);
        gifTexture.setSize(gifDecoder.getWidth(), gifDecoder.getHeight());

        // Runs last, because the base start seeks to 0 and onSeekDelta needs gifDecoder and
        // frameCount already set.
        super.onStart();
    }
}
