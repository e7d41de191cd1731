/*
 * Feeds queued PCM AudioFrames into an AudioEncoder and publishes each encoded chunk as an
 * OutputFrame. Frames arrive through addInputFrame, and onPrepare must run first to create and
 * prepare the encoder. After that, each onNextOutputFrame call moves at most one input frame into
 * the codec and drains at most one output buffer. onEndInputFrame appends a zero-length frame
 * carrying the end-of-stream flag so the codec can finish, and output format changes are forwarded
 * through notifyOutputFormatChange.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.codec.AudioEncoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.AudioEncoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.codec.Codec;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class AudioFrameEncoder extends FrameEncoder<AudioFrame> implements Codec.OnOutputFormatChangeListener {
    private final AudioEncoderConfig encoderConfig;
    private AudioFrameInputListener audioFrameInputListener;
    private AudioEncoder encoder;
    /**
     * Not synchronized; frames stay here until copied into the codec, at which point they are
     * recycled.
     */
    private final Queue<AudioFrame> inputFrameQueue = new LinkedList();

    public interface AudioFrameInputListener {
        void onAudioFrameInput(int timeMs);
    }

    public AudioFrameEncoder(AudioEncoderConfig encoderConfig) {
        this.encoderConfig = encoderConfig;
    }

    protected void onRelease() {
        this.encoder.release();
        // Frames still waiting are recycled so their direct buffers go back to BufferPool.
        for (AudioFrame frame : this.inputFrameQueue) {
            frame.recycle();
        }
        this.inputFrameQueue.clear();
    }

    public void addInputFrame(AudioFrame frame) {
        this.inputFrameQueue.offer(frame);
    }

    protected void onEndInputFrame() {
        // The frame's default-capacity buffer is never read; only the flag and the zero size reach
        // the codec.
        AudioFrame frame = AudioFrame.obtain();
        frame.setFlags(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        frame.setSize(0);
        this.inputFrameQueue.add(frame);
    }

    protected boolean onAvailable() {
        return true;
    }

    protected void onPrepare() {
        this.encoder = new AudioEncoder(this.encoderConfig);
        this.encoder.setFormatChangeListener(this::onOutputFormat);
        this.encoder.prepare();
    }

    public boolean isEndOfStream() {
        AudioEncoder encoder = this.encoder;
        // False before onPrepare has created the encoder.
        return encoder != null && encoder.isEndOfStream();
    }

    protected void onNextOutputFrame() {
        if (this.encoder.isRunning()) {
            this.encoder.dequeueInputBuffer();
            CodecBuffer codecInputBuffer = this.encoder.getInputBuffer();
            if (codecInputBuffer != null) {
                AudioFrame inputFrame = this.inputFrameQueue.poll();
                // When the queue is empty no input is queued this round, but output is still
                // drained below.
                if (inputFrame != null) {
                    MediaCodec.BufferInfo bufferInfo = codecInputBuffer.getBufferInfo();
                    // Offset is zero because bytes are copied to the start of the codec buffer; a
                    // 2048-byte frame at offset 512 is read from source positions 512 to 2560 and
                    // written to 0 to 2048.
                    bufferInfo.offset = 0;
                    bufferInfo.size = inputFrame.getSize();
                    bufferInfo.flags = inputFrame.getFlags();
                    bufferInfo.presentationTimeUs = inputFrame.getTimeUs();
                    ByteBuffer src = inputFrame.getBuffer();
                    ((Buffer) src).position(inputFrame.getOffset());
                    ((Buffer) src).limit(inputFrame.getSize() + inputFrame.getOffset());
                    ByteBuffer dst = codecInputBuffer.getBuffer();
                    ((Buffer) dst).position(0);
                    ((Buffer) dst).limit(inputFrame.getSize());
                    dst.put(src);
                    ((Buffer) dst).flip();
                    this.encoder.queueInputBuffer();
                    // Time is read before recycle hands the frame back to the pool for reuse.
                    int timeMs = inputFrame.getTimeMs();
                    inputFrame.recycle();
                    AudioFrameInputListener listener = this.audioFrameInputListener;
                    if (listener != null) {
                        listener.onAudioFrameInput(timeMs);
                    }
                }
            }
            this.encoder.dequeueOutputBuffer();
            CodecBuffer codecOutputBuffer = this.encoder.getOutputBuffer();
            if (codecOutputBuffer != null) {
                MediaCodec.BufferInfo bufferInfo2 = codecOutputBuffer.getBufferInfo();
                OutputFrame outputFrame = OutputFrame.obtain(bufferInfo2.size);
                outputFrame.setFrameType(OutputFrame.FRAME_TYPE_AUDIO);
                outputFrame.putBuffer(codecOutputBuffer.getBuffer(), codecOutputBuffer.getBufferInfo());
                // releaseOutputBuffer comes after putBuffer, since the codec may reuse its buffer
                // once released.
                this.encoder.releaseOutputBuffer();
                notifyOutputFrameAvailable(outputFrame);
            }
        }
    }

    public void onOutputFormat(MediaFormat format) {
        notifyOutputFormatChange(format);
    }

    public void setAudioFrameInputListener(AudioFrameInputListener audioFrameInputListener) {
        this.audioFrameInputListener = audioFrameInputListener;
    }
}
