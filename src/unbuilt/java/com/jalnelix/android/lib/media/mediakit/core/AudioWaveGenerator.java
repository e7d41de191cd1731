/*
 * Builds a coarse loudness envelope of a source's audio track, one byte per block of decoded
 * samples, and hands it to a callback on the main thread. The work runs as a task on IoExecutor. A
 * MediaExtractor feeds compressed samples into an AudioDecoder, jumping ahead between reads so
 * that only spaced-out slices of the track are decoded. Each decoded PCM buffer goes to
 * AudioWaveCapture, which keeps a running sum of squared first-channel values and turns each full
 * block into one RMS byte. Success delivers the byte array through onWaveFormCapture, and any
 * exception goes to onError; both are posted to the main looper.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.core.math.MathUtils;

import com.jalnelix.android.lib.media.mediakit.core.codec.AudioDecoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.AudioDecoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecState;
import com.jalnelix.android.lib.media.mediakit.core.frame.ByteList;
import com.jalnelix.android.lib.media.mediakit.core.source.AudioSource;
import com.jalnelix.android.lib.media.mediakit.util.MediaExtractorUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.util.IoExecutor;

import java.nio.ByteBuffer;

public class AudioWaveGenerator {
    /**
     * Bound to the main looper, so both callback methods run on the main thread rather than on the
     * executor thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once, and the result or error arrives later through the callback. If the callback
     * is null, the outcome is dropped. waveCount sets how far apart the decoded slices are, not
     * the exact number of bytes returned.
     */
    public static void generateAudioWave(final AudioSource audioSource, final int waveCount,
        final AudioWaveCaptureCallback audioWaveCaptureCallback) {
        IoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MediaExtractor mediaExtractor = null;
                AudioDecoder audioDecoder = null;
                AudioWaveCapture audioWaveCapture = null;
                try {
                    // Thrown here so that it takes the same path as every other failure: it is
                    // caught below and reported through onError.
                    if (!audioSource.hasAudio()) {
                        throw new IllegalArgumentException("file " + audioSource.getData() + " has no audio");
                    }
                    mediaExtractor = new MediaExtractor();
                    MediaExtractorUtils.setDataSource(mediaExtractor, audioSource.getData());
                    mediaExtractor.selectTrack(audioSource.getAudioTrack());
                    MediaFormat mediaFormat = mediaExtractor.getTrackFormat(audioSource.getAudioTrack());
                    long durationUs = MediaFormatUtils.getLong(mediaFormat, MediaFormat.KEY_DURATION);
                    int channelCount = audioSource.getAudioChannelCount();
                    int sampleBit = audioSource.getAudioSampleBit();
                    int sampleRate = audioSource.getAudioSampleRate();
                    AudioDecoderConfig.Builder builder = new AudioDecoderConfig.Builder();
                    builder.setChannelCount(channelCount);
                    builder.setSampleBit(sampleBit);
                    builder.setMimeType(audioSource.getAudioMimeType());
                    builder.setSampleRate(audioSource.getAudioSampleRate());
                    builder.setCsd0Array(audioSource.getAudioCsd0Array());
                    builder.setCsd1Array(audioSource.getAudioCsd1Array());
                    builder.setMaxInputSize(80 * 1024);
                    audioDecoder = new AudioDecoder(builder.build());
                    audioDecoder.prepare();
                    // Each output byte summarises sampleRate / 16 sample frames. For example,
                    // 44100 / 16 = 2756 frames, about a sixteenth of a second of decoded audio.
                    audioWaveCapture = new AudioWaveCapture(channelCount, sampleBit, sampleRate / 16);
                    boolean readInputSampleEnd = false;
                    final int CALCULATED_SAMPLE_COUNT = 16;

                    // Gap to skip after each compressed sample is read. With durationUs 10,000,000
                    // and waveCount 160, this is 10,000,000 / (160 / 16) = 1,000,000 µs, so about
                    // one slice per second is decoded. A waveCount below 16 makes the divisor
                    // zero, which throws ArithmeticException and ends in onError.
                    long fetchStepInUs = durationUs / (waveCount / CALCULATED_SAMPLE_COUNT);
                    // Each pass offers at most one input buffer and drains at most one output
                    // buffer. The loop stops only when the decoder's state becomes CodecState.END.
                    while (audioDecoder.getState() != CodecState.END) {
                        //write buffer to decoder
                        audioDecoder.dequeueInputBuffer();
                        CodecBuffer codecBuffer = audioDecoder.getInputBuffer();
                        // When no input buffer is returned, this pass skips input and only polls
                        // output.
                        if (codecBuffer != null) {
                            ByteBuffer byteBuffer = codecBuffer.getBuffer();
                            int capacity = byteBuffer.capacity();
                            MediaCodec.BufferInfo bufferInfo = codecBuffer.getBufferInfo();
                            if (!readInputSampleEnd) {
                                //读取数据，直至buffer写满
                                int offset = 0, dataSize = 0, mixDataSize = 0;
                                // Packs several compressed samples back to back into one input
                                // buffer, seeking forward after each one, so the buffer holds
                                // samples spread across the track.
                                while (true) {
                                    dataSize = mediaExtractor.readSampleData(byteBuffer, offset);
                                    if (dataSize < 0) {//end of file
                                        readInputSampleEnd = true;
                                        break;
                                    }
                                    // Keeps the largest sample read so far, used as the estimate
                                    // for the size of the next read.
                                    mixDataSize = Math.max(mixDataSize, dataSize);
                                    offset += dataSize;
                                    //读完当前帧
                                    bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                                    //获取下一帧
                                    mediaExtractor.seekTo(bufferInfo.presentationTimeUs + fetchStepInUs,
                                        MediaExtractor.SEEK_TO_NEXT_SYNC);
                                    // Stops when the room left is smaller than the largest sample
                                    // seen, so the next read is not expected to overflow. Example:
                                    // capacity 8192 with 400-byte samples gives offset 8000 after
                                    // 20 reads; 192 < 400, so the buffer is submitted.
                                    if (capacity - offset < mixDataSize) {//buffer写满
                                        break;
                                    }
                                }
                                // The size is whatever was packed, which can be less than a full
                                // buffer when end of file was hit mid-fill. presentationTimeUs
                                // holds the time of the last sample packed.
                                bufferInfo.size = offset;
                            } else {
                                // Only on a pass after end of file has been seen is a buffer
                                // queued carrying the end-of-stream flag.
                                bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            }
                            audioDecoder.queueInputBuffer();
                        }
                        //try to read decoded data
                        audioDecoder.dequeueOutputBuffer();
                        codecBuffer = audioDecoder.getOutputBuffer();
                        if (codecBuffer != null) {
                            ByteBuffer byteBuffer = codecBuffer.getBuffer();
                            MediaCodec.BufferInfo bufferInfo = codecBuffer.getBufferInfo();
                            // Only the valid region of the decoded PCM, bufferInfo.size bytes from
                            // bufferInfo.offset, is measured. The buffer is released only after it
                            // has been read.
                            audioWaveCapture.addAudioBuffer(byteBuffer, bufferInfo.offset, bufferInfo.size);
                            audioDecoder.releaseOutputBuffer();
                        }
                    }
                    // The result is taken before clear resets the capture. The last block is not
                    // emitted, because calRMS writes a block only when a later sample arrives.
                    final byte[] bytes = audioWaveCapture.getWaveData();
                    audioWaveCapture.clear();
                    mainHandler.post(() -> {
                        if (audioWaveCaptureCallback != null) {
                            audioWaveCaptureCallback.onWaveFormCapture(bytes);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including setup errors and the missing-audio case, is posted to
                    // onError on the main thread.
                    mainHandler.post(() -> {
                        if (audioWaveCaptureCallback != null) {
                            audioWaveCaptureCallback.onError(e);
                        }
                    });
                } finally {
                    // Runs on success and failure alike, releasing whichever of the extractor and
                    // decoder were created before any exception.
                    if (mediaExtractor != null) {
                        mediaExtractor.release();
                    }
                    if (audioDecoder != null) {
                        audioDecoder.release();
                    }
                    if (audioWaveCapture != null) {
                        audioWaveCapture.clear();
                    }
                }
            }
        });
    }

    /**
     * Turns a stream of PCM buffers into one loudness byte per waveSampleCount frames of the first
     * channel. State carries across calls, so a block can span several buffers.
     */
    static class AudioWaveCapture {
        private final int inputChannelCount;
        private final int inputSampleBit;
        private final long waveSampleCount;
        private long calculatedSampleCount = 0;//计算完成的采样数
        /**
         * Holds the sum of squared normalized values, not of the raw values.
         */
        private float calculatedSampleSum = 0;//已计算采样的和
        private ByteList byteList = new ByteList();

        public AudioWaveCapture(int channelCount, int sampleBit, int waveSampleCount) {
            this.inputChannelCount = channelCount;
            this.inputSampleBit = sampleBit;
            this.waveSampleCount = waveSampleCount;
        }

        /**
         * Sets position and limit on the caller's buffer so the handlers read only the given
         * region. Sample sizes other than 8, 16 or 32 bits are ignored and add nothing.
         */
        public void addAudioBuffer(ByteBuffer byteBuffer, int offset, int size) {
            byteBuffer.position(offset);
            byteBuffer.limit(offset + size);
            switch (inputSampleBit) {
            case 8:
                handle8bit(byteBuffer);
                break;
            case 16:
                handle16bit(byteBuffer);
                break;
            case 32:
                handle32bit(byteBuffer);
                break;
            default:
                break;
            }
        }

        /**
         * Reads each value as a signed byte and divides it by 128, giving a range of -1 to just
         * under 1. With two channels, the second byte of each frame is skipped.
         */
        private void handle8bit(ByteBuffer byteBuffer) {
            final float maxValue = 128f;
            int length = byteBuffer.remaining() / inputChannelCount;
            for (int i = 0; i < length; i++) {
                float value = (byteBuffer.get() / maxValue);//normalize after signed byte to float when used as float
                if (inputChannelCount == 2) {
                    byteBuffer.get();
                }
                calRMS(value);
            }
        }

        /**
         * Decodes little-endian 16-bit samples: the low byte is masked, while the high byte keeps
         * its sign through the shift. Example: bytes 0x00, 0x80 give -32768, which normalizes to
         * -1.0.
         */
        private void handle16bit(ByteBuffer byteBuffer) {
            final float maxValue = (float) ((1 << 15));
            int length = byteBuffer.remaining() / inputChannelCount / 2;
            for (int i = 0; i < length; i++) {
                int value = (byteBuffer.get() & 0xFF) | (int) (byteBuffer.get() << 8);
                float realValue = value / maxValue;
                if (inputChannelCount == 2) {
                    byteBuffer.get();
                    byteBuffer.get();
                }
                calRMS(realValue);
            }
        }

        /**
         * Same little-endian scheme with four bytes, where only the top byte keeps its sign,
         * scaled by 2^31. With two channels, the second channel's four bytes are skipped.
         */
        private void handle32bit(ByteBuffer byteBuffer) {
            final float maxValue = (float) ((1L << 31));
            int length = byteBuffer.remaining() / inputChannelCount / 4;
            for (int i = 0; i < length; i++) {
                long value = (long) (byteBuffer.get() & 0xFF) | (long) ((byteBuffer.get() & 0xFF) << 8)
                    | (long) ((byteBuffer.get() & 0xFF) << 16) | (long) (byteBuffer.get() << 24);
                float realValue = value / maxValue;
                if (inputChannelCount == 2) {
                    byteBuffer.get();
                    byteBuffer.get();
                    byteBuffer.get();
                    byteBuffer.get();
                }
                calRMS(realValue);
            }
        }

        /**
         * The check runs before counting, so a block is emitted when the sample after it arrives,
         * and the value passed in starts the next block. The RMS is doubled, mapped with rms * 256
         * - 128 and clamped. Silence gives -128; an RMS of 0.25 doubles to 0.5 and maps to 0; an
         * RMS of 0.5 or more saturates at 127.
         */
        private void calRMS(float realValue) {
            if (calculatedSampleCount == waveSampleCount) {//达到计算值，计算rms
                //aways get left value
                float rms = (float) (Math.sqrt(calculatedSampleSum / waveSampleCount) * 2);
                //normalize to byte
                byte normalizedValue = (byte) MathUtils.clamp(rms * 256 - 128, Byte.MIN_VALUE, Byte.MAX_VALUE);
                this.byteList.add(normalizedValue);
                //reset
                calculatedSampleCount = 0;
                calculatedSampleSum = 0;
            }
            calculatedSampleCount++;
            calculatedSampleSum += realValue * realValue;
        }

        /**
         * Resets the accumulators as well as the collected bytes.
         */
        public void clear() {
            calculatedSampleCount = 0;
            calculatedSampleSum = 0;
            byteList.clear();
        }

        public byte[] getWaveData() {
            return byteList.get();
        }
    }
}
