/*
 * Turns PCM audio frames pulled from an input frame provider into encoded samples, returning one
 * encoder output buffer per encode() call. prepare() builds the AudioEncoder from the input format
 * and allocates a silence buffer. encode() then fills every free input buffer, stamping each one
 * with a synthetic clock that advances by frameInterval, and hands back the next dequeued output
 * inside a reused SampleBuffer. Once that clock passes duration, input buffers carry the
 * end-of-stream flag instead of audio. Output format changes are cached and forwarded through
 * onOutputFormatChange, and release() resets the clocks so that prepare() can start again.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.AudioEncoder;
import com.jalnelix.android.lib.media.mediakit.v2.codec.Codec;
import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.v2.data.SampleBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;

public class WDAudioEncodeProcessor implements AudioEncodeProcessor, Codec.OutputFormatChangeCallBack {

    // 1024 samples at 44.1 kHz, in microseconds
    private static final int AUDIO_FRAME_INTERVAL = 23219;

    /**
     * Direct, native-order buffer sized in prepare(). A newly allocated buffer is all zeroes, so
     * it is fed as silence when the provider has no frame, and it is also attached to the final
     * end-of-stream sample.
     */
    private ByteBuffer emptyBuffer;

    private AudioEncoder encoder;

    private boolean prepare = false;

    private SampleBuffer sampleBuffer;

    /**
     * Last presentation time, in microseconds, that is still fed as audio. Any value <= 0 at
     * prepare() time becomes Long.MAX_VALUE, so input never ends by time.
     */
    private long duration = -1;

    /**
     * decodePts is the timestamp given to the next input frame. encodePts is the largest output
     * timestamp seen so far, so reported times never go backwards.
     */
    private long decodePts = 0;
    private long encodePts = 0;
    private long frameInterval = AUDIO_FRAME_INTERVAL;
    private boolean end;

    private MediaFormat outputFormat;
    private MediaFormat inputFormat;

    private EncodeProcessor.InputFrameProvider<AudioFrame> inputFrameProvider;

    private EncodeProcessor.OutputFormatChangeCallBack outputFormatChangeCallBack;

    /**
     * Output buffer handed out by the last encode(). It is released at the start of the next
     * encode(), so the returned SampleBuffer's data is only valid until then.
     */
    private int bufferId = -1;

    @Override
    public void onOutputFormatChange(MediaFormat format) {
        // Cache first so getOutputFormat() already returns the new format while the listener runs.
        outputFormat = format;
        if (outputFormatChangeCallBack != null) {
            outputFormatChangeCallBack.onOutputFormatChange(format);
        }
    }

    @Override
    public void setInputFrameProvider(EncodeProcessor.InputFrameProvider<AudioFrame> provider) {
        this.inputFrameProvider = provider;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public SampleBuffer encode() {
        // Returns null before prepare(). After that, the same SampleBuffer instance is filled on
        // every call, so callers must copy anything they keep.
        if (!prepare) return null;
        if (sampleBuffer == null) sampleBuffer = new SampleBuffer();
        // Give back the buffer returned by the previous call before asking the encoder for more
        // output.
        encoder.releaseOutputBuffer(bufferId);
        bufferId = -1;
        do {
            encoder.dequeueInputBuffer();
            Queue<Integer> inputBufferIds = encoder.getInputBufferIds();
            while (inputBufferIds.size() > 0) {
                int inputBufferId = inputBufferIds.element();
                ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferId);
                MediaCodec.BufferInfo inputBufferInfo = encoder.getInputBufferInfo(inputBufferId);
                // Each free buffer gets one frame at decodePts while the clock is within duration.
                // For example, with the default interval of 23219 and a duration of 50000, frames
                // go in at 0, 23219 and 46438, and the buffer that would be at 69657 carries end
                // of stream instead.
                if (decodePts <= duration) {
                    AudioFrame frame = inputFrameProvider.onInputFrameProvide(decodePts);
                    inputBufferInfo.presentationTimeUs = decodePts;
                    inputBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    ByteBuffer buffer = null;
                    // A frame is used only if it has a positive size and a backing buffer.
                    // Otherwise the whole silence buffer is sent at the same timestamp, so the
                    // timeline keeps advancing.
                    if (frame != null && frame.getSize() > 0 && frame.getBuffer() != null) {
                        inputBufferInfo.size = frame.getSize();
                        inputBufferInfo.offset = frame.getOffset();
                        buffer = frame.getBuffer();
                    } else {
                        // no frame available: feed silence
                        inputBufferInfo.offset = 0;
                        inputBufferInfo.size = emptyBuffer.capacity();
                        buffer = emptyBuffer;
                    }
                    ((Buffer) buffer).position(inputBufferInfo.offset);
                    ((Buffer) buffer).limit(inputBufferInfo.offset + inputBufferInfo.size);
                    ((Buffer) inputBuffer).clear();
                    ((Buffer) inputBuffer).position(buffer.position());
                    // The position and limit set above confine the source to offset..offset+size,
                    // so put() copies exactly the frame's bytes.
                    inputBuffer.put(buffer);
                    decodePts += frameInterval;
                } else {
                    // decodePts is not advanced here, so every later free buffer is also queued as
                    // end of stream.
                    inputBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                encoder.queueInputBuffer(inputBufferId);
            }

            encoder.dequeueOutputBuffer();
            Queue<Integer> outputBufferIds = encoder.getOutputBufferIds();
            // Only the head of the output queue is taken. If the queue is empty, bufferId stays -1
            // from the reset above.
            if (outputBufferIds.size() > 0) bufferId = outputBufferIds.element();
            if (bufferId >= 0) {
                MediaCodec.BufferInfo outputBufferInfo = encoder.getOutputBufferInfo(bufferId);
                // Clamping to the previous maximum keeps the returned time monotonic even if the
                // encoder emits an earlier timestamp.
                encodePts = Math.max(encodePts, outputBufferInfo.presentationTimeUs);
                ByteBuffer outputBuffer = encoder.getOutputBuffer(bufferId);
                sampleBuffer.setPresentationTimeUs(encodePts);
                sampleBuffer.setFlags(outputBufferInfo.flags);
                sampleBuffer.setSize(outputBufferInfo.size);
                sampleBuffer.setOffset(outputBufferInfo.offset);
                sampleBuffer.setBuffer(outputBuffer);
                return sampleBuffer;
            } else {
                // With no output available and the encoder in state 8, the stream is marked ended
                // and the sample becomes a zero-length end-of-stream marker timed at duration.
                if (encoder.getState() == 8) {
                    end = true;
                    sampleBuffer.setBuffer(emptyBuffer);
                    sampleBuffer.setOffset(0);
                    sampleBuffer.setSize(0);
                    sampleBuffer.setPresentationTimeUs(duration);
                    sampleBuffer.setFlags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        } while (encoder.getState() == 4);
        // Reached when the encoder leaves state 4 without producing output. The result is then the
        // end marker if one was set above, otherwise whatever the reused sample still held.
        return sampleBuffer;
    }

    @Override
    public void prepare() {
        if (prepare) return;
        encoder = new AudioEncoder();
        encoder.setInputFormat(inputFormat);
        encoder.setOutputFormatChangeCallBack(this);
        encoder.prepare();
        // For example, 2 channels of 16-bit samples give 2 * 1152 * 16 / 8 = 4608 bytes. If the
        // product is not positive, the format's max input size is used instead, defaulting to 10
        // KiB.
        int channelCount = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_CHANNEL_COUNT);
        int sampleBit = MediaFormatUtils.getAudioSampleBit(inputFormat);
        // silence buffer sized for 1152 samples per channel
        int inputSize = channelCount * 1152 * sampleBit / Byte.SIZE;
        if (inputSize <= 0) inputSize = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_MAX_INPUT_SIZE, 10 * 1024);
        emptyBuffer = ByteBuffer.allocateDirect(inputSize).order(ByteOrder.nativeOrder());
        prepare = true;
        if (duration <= 0) duration = Long.MAX_VALUE;
        decodePts = 0;
        encodePts = 0;
        end = false;
    }

    @Override
    public void release() {
        // duration, frameInterval, inputFormat and emptyBuffer are kept, so a later prepare()
        // reuses them.
        if (prepare) {
            prepare = false;
            encoder.release();
            bufferId = -1;
            sampleBuffer = null;
            outputFormat = null;
            encodePts = 0;
            decodePts = 0;
            end = false;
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
    public void setFrameInterval(long interval) {
        // Microseconds added to decodePts per input buffer. A change applies to the frames fed
        // after it.
        frameInterval = interval;
    }

    @Override
    public void setInputFormat(MediaFormat format) {
        inputFormat = format;
    }

    @Override
    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    @Override
    public void setOutputFormatChangeCallBack(EncodeProcessor.OutputFormatChangeCallBack callBack) {
        this.outputFormatChangeCallBack = callBack;
    }
}
