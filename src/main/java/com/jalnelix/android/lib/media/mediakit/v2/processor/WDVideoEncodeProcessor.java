/*
 * Encodes video frames, supplied as textures by a frame provider, through a surface-input
 * VideoEncoder and hands back one encoded sample per encode call. prepare needs an input format, a
 * frame provider and a live EGL context; it builds the encoder and an InputSurface whose
 * EncodeSurfaceRender draws each texture into the encoder's surface. encode asks the provider for
 * frames at evenly spaced times until the duration is passed, then signals end of input and
 * finally returns an end-of-stream sample. Output format changes from the encoder are stored and
 * passed on to an optional callback.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.Codec;
import com.jalnelix.android.lib.media.mediakit.v2.codec.VideoEncoder;
import com.jalnelix.android.lib.media.mediakit.v2.data.SampleBuffer;
import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.InputSurface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;

public class WDVideoEncodeProcessor implements VideoEncodeProcessor, Codec.OutputFormatChangeCallBack {

    /**
     * Shared zero-length buffer carried by the end-of-stream sample.
     */
    private static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());
    /**
     * 提取多少帧数据算一秒，默认为30帧
     */
    private static final int VIDEO_FRAME_INTERVAL = 30000 + 3333;

    private VideoEncoder encoder;
    private MediaFormat inputFormat;
    private MediaFormat outputFormat;
    private EncodeSurfaceRender encodeSurfaceRender;
    /**
     * Index of the output buffer behind the last returned sample, or -1 if none; it stays held
     * until the next encode call releases it.
     */
    private int bufferId = -1;
    private boolean prepare = false;
    private boolean end;

    /**
     * Last time to request a frame for; zero or less becomes Long.MAX_VALUE in prepare, so input
     * never ends by time.
     */
    private long duration = -1;
    /**
     * Time of the next frame to request and render; it advances by frameInterval on each request.
     */
    private long decodePts = 0;
    /**
     * Largest presentation time seen on an output buffer.
     */
    private long encodePts = 0;
    private long frameInterval = VIDEO_FRAME_INTERVAL;
    /**
     * One SampleBuffer is reused by every encode call, so each call overwrites the sample returned
     * before.
     */
    private SampleBuffer sampleBuffer;

    private InputSurface inputSurface;
    private EncodeProcessor.InputFrameProvider<VideoFrame> inputFrameProvider;
    private EncodeProcessor.OutputFormatChangeCallBack outputFormatChangeCallBack;
    private EglContext eglContext;

    /**
     * 是否已经耗尽了所有解码的数据
     */
    private boolean inputDone = false;

    @Override
    public void onOutputFormatChange(MediaFormat mediaFormat) {
        // The newest format is kept for getOutputFormat before it is forwarded.
        this.outputFormat = mediaFormat;
        if (outputFormatChangeCallBack != null) {
            outputFormatChangeCallBack.onOutputFormatChange(mediaFormat);
        }
    }

    /**
     * 设置数据源
     *
     * @param inputFrameProvider 数据源
     */
    @Override
    public void setInputFrameProvider(final EncodeProcessor.InputFrameProvider<VideoFrame> inputFrameProvider) {
        this.inputFrameProvider = inputFrameProvider;
    }

    /**
     * 编码
     *
     * @return 编码后的SampleBuffer
     */
    @Override
    public SampleBuffer encode() {
        if (!prepare) {
            return null;
        }

        if (sampleBuffer == null) {
            sampleBuffer = new SampleBuffer();
        }

        // The buffer behind the previous sample is released only now, so the caller must finish
        // with a returned sample before calling encode again.
        encoder.releaseOutputBuffer(bufferId);
        bufferId = -1;

        VideoFrame videoFrame;
        do {
            if (!inputDone) {
                // Example with duration 100000 and interval 33333: frames are requested at 0,
                // 33333, 66666 and 99999, and at 133332 input is marked done.
                if (decodePts <= duration) {
                    videoFrame = inputFrameProvider.onInputFrameProvide(decodePts);
                    // A null frame renders nothing, but the time still advances, so that slot is
                    // skipped.
                    if (videoFrame != null) {
                        encodeSurfaceRender.setTextureId(videoFrame.getTextureId());
                        encodeSurfaceRender.setTextureSize(videoFrame.getTextureWidth(), videoFrame.getTextureHeight());
                        // decodePts is the time stamp given to the rendered frame.
                        inputSurface.render(decodePts);
                    }
                    decodePts += frameInterval;
                } else {
                    inputDone = true;
                }
            }

            // Once input is done, end of input is signalled on every pass until the encoder
            // drains.
            if (inputDone) {
                encoder.signalEndOfInputStream();
            }

            encoder.dequeueOutputBuffer();

            Queue<Integer> outputBufferIds = encoder.getOutputBufferIds();
            if (outputBufferIds.size() > 0) {
                bufferId = outputBufferIds.element();
            }

            // The sample's fields mirror the codec's BufferInfo, while encodePts keeps the largest
            // time seen even if outputs arrive out of order.
            if (bufferId >= 0) {
                MediaCodec.BufferInfo outputBufferInfo = encoder.getOutputBufferInfo(bufferId);
                encodePts = Math.max(encodePts, outputBufferInfo.presentationTimeUs);
                ByteBuffer encodedData = encoder.getOutputBuffer(bufferId);
                sampleBuffer.setPresentationTimeUs(outputBufferInfo.presentationTimeUs);
                sampleBuffer.setFlags(outputBufferInfo.flags);
                sampleBuffer.setSize(outputBufferInfo.size);
                sampleBuffer.setOffset(outputBufferInfo.offset);
                sampleBuffer.setBuffer(encodedData);

                return sampleBuffer;
            } else if (encoder.getState() == 8) {
                end = true;
                sampleBuffer.setBuffer(EMPTY_BUFFER);
                sampleBuffer.setOffset(0);
                sampleBuffer.setSize(0);
                sampleBuffer.setPresentationTimeUs(duration);
                sampleBuffer.setFlags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        } while (encoder.getState() == 4);


        // Reached when the state leaves 4 without output; the sample then holds the end marker if
        // the state was 8, and otherwise whatever the previous call left in it.
        return sampleBuffer;
    }

    /**
     * 准备
     */
    @Override
    public void prepare() {
        if (prepare) {
            return;
        }

        // Both checks throw before anything is built, so a failed prepare leaves the processor
        // unprepared.
        if (inputFrameProvider == null) {
            throw new IllegalArgumentException("VideoEncodeProcessor decodeFrameProvider is not valid");
        }

        if (eglContext == null || eglContext.isRelease()) {
            throw new IllegalArgumentException("VideoEncodeProcessor EglContext is not valid");
        }

        // The encoder is prepared first because the input surface wraps the encoder's input
        // surface.
        encoder = new VideoEncoder();
        encoder.setInputFormat(inputFormat);
        encoder.setOutputFormatChangeCallBack(this);
        encoder.prepare();

        if (duration <= 0) {
            duration = Long.MAX_VALUE;
        }

        // The render output matches the encoder's configured width and height, while each frame's
        // own texture size is set separately in encode.
        int width = MediaFormatUtils.getWidth(inputFormat);
        int height = MediaFormatUtils.getHeight(inputFormat);

        encodeSurfaceRender = new EncodeSurfaceRender();
        encodeSurfaceRender.setOutputSize(width, height);

        inputSurface = new InputSurface();
        inputSurface.setEglContext(eglContext);
        inputSurface.setSurface(encoder.getInputSurface());
        inputSurface.setEglSurfaceRender(encodeSurfaceRender);
        inputSurface.prepare();

        // The counters start at zero so a re-prepared processor requests frames from time 0 again.
        decodePts = 0;
        encodePts = 0;
        prepare = true;
        end = false;
        inputDone = false;
    }

    @Override
    public void release() {
        if (prepare) {
            prepare = false;
            // Each release has its own try block, so a failure in the surface still lets the
            // encoder be released.
            try {
                inputSurface.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                encoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Duration, frame interval, input format, provider and EGL context are kept for a
            // later prepare.
            bufferId = -1;
            outputFormat = null;
            end = false;
            encodePts = 0;
            decodePts = 0;
            sampleBuffer = null;
            inputDone = false;
        }
    }

    @Override
    public boolean isEnd() {
        return end;
    }

    @Override
    public long getEncodePresentationTime() {
        return encodePts;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setFrameInterval(long interval) {
        // Intervals of zero or less are ignored, keeping the current step.
        if (interval <= 0) {
            return;
        }
        frameInterval = interval;
    }

    @Override
    public void setEglContext(EglContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public void setInputFormat(MediaFormat inputFormat) {
        this.inputFormat = inputFormat;
    }

    @Override
    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    @Override
    public void setOutputFormatChangeCallBack(EncodeProcessor.OutputFormatChangeCallBack encodeProcessCallBack) {
        this.outputFormatChangeCallBack = encodeProcessCallBack;
    }
}
