/*
 * Encodes rendered textures into compressed video through a VideoEncoder built from the config at
 * start. submitFrame draws each TextureFrame's texture onto an EGL surface that wraps the
 * encoder's input surface, at the configured size. Each flush() pulls encoded output, copies it
 * into a pooled CodecOutputFrame and passes it to the listener. Format changes also reach the
 * listener. signalEndOfInput ends the input, and isEnded turns true once the encoder state reaches
 * END.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.codec.CodecState;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecWrapper;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoEncoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoEncoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.opengl.EglOutputSurface;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.TextureDrawer;

/**
 * Codec 帧
 */
public class CodecFrameSource extends FrameSource<TextureFrame> implements CodecWrapper.OutputFormatListener {
    private EglOutputSurface outputRenderer;
    private TextureDrawer shaderProgram;

    private VideoEncoder codec;
    private VideoEncoderConfig config;

    public CodecFrameSource(VideoEncoderConfig config) {
        this.config = config;
    }

    @Override
    protected boolean onPrepare() {
        // Nothing is checked up front, so start() always goes on to onStart.
        return true;
    }

    @Override
    protected void onStart() {
        codec = new VideoEncoder(config);
        codec.setFormatChangeListener(this::onOutputFormat);
        codec.prepare();

        // The EGL surface renders into the encoder's input surface, so it needs codec.prepare() to
        // have run first.
        outputRenderer = EglOutputSurface.create(codec.getEncodeSurface());
        shaderProgram = new TextureDrawer();
    }

    @Override
    protected void onRelease() {
        codec.release();
        shaderProgram.release();
        outputRenderer.release();
    }

    public void signalEndOfInput() {
        codec.endInputBuffer();
    }

    public boolean isEnded() {
        // False before start, while codec is still null.
        return codec != null && codec.getState() == CodecState.END;
    }

    @Override
    protected void onStartOutput() {
        // The encoder already runs: prepare() in onStart started it.
    }

    public void submitFrame(TextureFrame frame) {
        if (frame == null) {
            return;
        }

        GlTexture renderTarget = frame.getRenderTarget();

        shaderProgram.setInputTexture(renderTarget);

        // The encoder stamps the rendered frame with this time, in nanoseconds.
        outputRenderer.setPresentationTimeNanos(frame.getTimeNs());
        shaderProgram.setWidth(config.getWidth());
        shaderProgram.setHeight(config.getHeight());
        outputRenderer.drawFrame(shaderProgram);

        // Recycled once drawn, so the frame's texture is released by onRecycle.
        frame.recycle();
    }

    @Override
    protected void onFlush() {
        if (!codec.isRunning()) {
            return;
        }
        // Each flush handles at most one output buffer, so draining several encoded buffers takes
        // several flush calls.
        codec.dequeueOutputBuffer();
        CodecBuffer result = codec.getOutputBuffer();
        if (result != null) {
            // The pooled frame gets a buffer sized to the encoded data, which copyFrom needs. The
            // frame is not recycled here; it goes to the listener instead.
            CodecOutputFrame frame = CodecOutputFrame.obtain(result.getBufferInfo().size);
            frame.setFrameType(1);
            frame.copyFrom(result.getBuffer(), result.getBufferInfo());
            notifyFrame(frame);
            // The codec buffer is released only after copyFrom has read its bytes out.
            codec.releaseOutputBuffer();
        }
    }

    @Override
    public void onOutputFormat(MediaFormat outputFormat) {
        notifyFormat(outputFormat);
    }
}
