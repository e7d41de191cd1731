/*
 * Encodes VideoFrames by drawing them onto a VideoEncoder's input surface. onPrepare creates and
 * prepares the encoder, registers for format changes, wraps the encoder's surface in a
 * WindowSurface, and creates a texture renderer. Every other method except onAvailable uses these
 * fields, so onPrepare must run first. addInputFrame draws each frame's texture at the configured
 * encoder size and the frame's timestamp, then recycles the frame. onNextOutputFrame drains at
 * most one encoded buffer into a pooled OutputFrame and passes it on, and output format changes
 * are forwarded as well.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.codec.Codec;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecState;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoEncoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoEncoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTextureRender;
import com.jalnelix.android.lib.media.mediakit.core.opengl.WindowSurface;

import java.nio.ByteBuffer;

public class VideoFrameEncoder extends FrameEncoder<VideoFrame> implements Codec.OnOutputFormatChangeListener{

    private VideoEncoder mEncoder;

    private GLTextureRender mTextureRender;

    private WindowSurface mInputSurface;

    private VideoEncoderConfig mEncoderConfig;

    public VideoFrameEncoder(VideoEncoderConfig encoderConfig) {
        mEncoderConfig = encoderConfig;
    }

    @Override
    protected boolean onAvailable() {
        return true;
    }

    @Override
    protected void onPrepare() {
        mEncoder = new VideoEncoder(mEncoderConfig);
        mEncoder.setFormatChangeListener(this::onOutputFormat);
        mEncoder.prepare();

        // The input surface is taken only after prepare, because it comes from the prepared
        // encoder.
        mInputSurface = WindowSurface.obtainWindowSurface(mEncoder.getEncodeSurface());
        mTextureRender = new GLTextureRender();
    }

    @Override
    protected void onRelease() {
        mEncoder.release();
        mTextureRender.release();
        mInputSurface.release();
    }

    @Override
    public boolean isEndOfStream() {
        // Reports end of stream only after the encoder exists and has reached the END state.
        return mEncoder != null && mEncoder.getState() == CodecState.END;
    }

    @Override
    protected void onEndInputFrame() {
        mEncoder.endInputBuffer();
    }

    @Override
    public void addInputFrame(VideoFrame frame) {
        if(frame == null) return;
        GLTexture texture = frame.getTexture();

        mTextureRender.setTexture(texture);
        // The presentation time is set before rendering, so the encoded frame carries the input
        // frame's timestamp.
        mInputSurface.setPresentationTimeNs(frame.getTimeNs());
        mTextureRender.setFrameWidth(mEncoderConfig.getWidth());
        mTextureRender.setFrameHeight(mEncoderConfig.getHeight());
        mInputSurface.renderToWindow(mTextureRender);
        // The frame is recycled here, returning its texture to the pool, so callers must not use
        // it after this call.
        frame.recycle();
    }

    @Override
    protected void onNextOutputFrame() {
        if(mEncoder.isRunning()) {
            mEncoder.dequeueOutputBuffer();
            CodecBuffer codecBuffer = mEncoder.getOutputBuffer();
            if(codecBuffer != null) {
                MediaCodec.BufferInfo newBufferInfo = codecBuffer.getBufferInfo();
                // The OutputFrame is sized to exactly the encoded size so that putBuffer's copy
                // fits. Because the bytes are copied into a pooled buffer, releasing the codec's
                // buffer afterwards leaves the downstream data intact.
                OutputFrame outputFrame = OutputFrame.obtain(newBufferInfo.size);
                outputFrame.setFrameType(OutputFrame.FRAME_TYPE_VIDEO);
                ByteBuffer newByteBuffer = codecBuffer.getBuffer();
                outputFrame.putBuffer(newByteBuffer, codecBuffer.getBufferInfo());
                notifyOutputFrameAvailable(outputFrame);
                mEncoder.releaseOutputBuffer();
            }
        }
    }

    @Override
    public void onOutputFormat(MediaFormat outputFormat) {
        notifyOutputFormatChange(outputFormat);
    }
}
