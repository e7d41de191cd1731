/*
 * Encodes PCM audio frames to AAC through an AacEncoder made in onPrepare, which must run before
 * any other call. encodeFrame copies each frame into a free codec input buffer and then recycles
 * the frame. When no input buffer is free, it drains one encoded sample to free one up. Each
 * drained sample is copied into a CodecOutputFrame and passed on with notifyFrame.
 * signalEndOfStream queues an empty end flag, and isDone reports when the codec has reached its
 * end state.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.media.MediaCodec;

import com.jalnelix.android.lib.media.mediakit.core.codec.AacEncoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.AacEncoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecState;

import java.nio.ByteBuffer;

/**
 * Encodes PCM frames to AAC: each frame handed in is copied into the codec (and recycled), each
 * encoded sample goes to the listener as a CodecOutputFrame of type 2 (audio).
 */
public class AudioEncoder extends FrameSource<AudioFrame> {
    private final AacEncoderConfig config;
    private AacEncoder codec;
    /**
     * Told of one consumed frame per encodeFrame call, whether or not the frame reached the codec.
     */
    private ConsumeListener consumeListener;

    public interface ConsumeListener {
        void onConsume(int count);
    }

    public AudioEncoder(AacEncoderConfig config) {
        this.config = config;
    }

    public void setConsumeListener(ConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
    }

    @Override
    protected boolean onPrepare() {
        codec = new AacEncoder(config);
        // Format changes reported by the codec are passed straight on to this source's listeners.
        codec.setOutputFormatListener(this::notifyFormat);
        codec.prepare();
        return true;
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStartOutput() {
    }

    @Override
    protected void onRelease() {
        codec.release();
    }

    @Override
    protected void onFlush() {
        // A flush hands on at most one pending sample, not the whole backlog.
        drainOnce();
    }

    /**
     * Queues the frame's bytes with its time, draining output while the codec has no free input.
     */
    public void encodeFrame(AudioFrame frame) {
        // The finally block recycles the frame and notifies the listener even if queuing throws.
        // The frame's bytes must fit in the codec input buffer, or put throws
        // BufferOverflowException.
        try {
            CodecBuffer input = dequeueInput();
            ByteBuffer dst = input.getBuffer();
            dst.clear();
            // A duplicate is used so that moving its position and limit leaves the frame's own
            // buffer untouched.
            ByteBuffer src = frame.getBuffer().duplicate();
            src.position(frame.getOffset());
            src.limit(frame.getOffset() + frame.getSize());
            dst.put(src);
            // The bytes were copied to the start of dst, so the offset is 0 and the size is the
            // frame's size.
            input.getBufferInfo().set(0, frame.getSize(), frame.getTimeUs(), 0);
            codec.submitInputBuffer();
        } finally {
            frame.recycle();
            if (consumeListener != null) {
                consumeListener.onConsume(1);
            }
        }
    }

    public void signalEndOfStream() {
        CodecBuffer input = dequeueInput();
        // An empty buffer carrying only the end-of-stream flag. Its time of 0 is not used as a
        // sample time.
        input.getBufferInfo().set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        codec.submitInputBuffer();
    }

    /**
     * This loops until the codec offers an input buffer. Each miss drains one output sample so the
     * codec can make room, so it never returns null.
     */
    private CodecBuffer dequeueInput() {
        while (codec.peekInputBuffer() == null) {
            codec.feedInputBuffer();
            if (codec.peekInputBuffer() == null) {
                drainOnce();
            }
        }
        return codec.peekInputBuffer();
    }

    /**
     * Hands on at most one encoded sample.
     */
    public void drainOnce() {
        // Reading first lets peekOutputBuffer see a newly finished sample. If none is ready,
        // nothing is passed on.
        codec.readOutputBuffer();
        CodecBuffer output = codec.peekOutputBuffer();
        if (output != null) {
            MediaCodec.BufferInfo info = output.getBufferInfo();
            CodecOutputFrame frame = CodecOutputFrame.obtain(info.size);
            frame.setFrameType(2);
            frame.copyFrom(output.getBuffer(), info);
            // The codec buffer is returned before notifying, because copyFrom has already put the
            // bytes into the frame.
            codec.releaseOutputBuffer(false);
            notifyFrame(frame);
        }
    }

    public boolean isDone() {
        return codec.getState() == CodecState.END;
    }
}
