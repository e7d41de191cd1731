/*
 * Converts decoded PCM from a source channel count, bit width and rate into the layout described
 * by an AudioResampleConfig, then cuts the result into fixed-size frames. addBuffer copies each
 * codec output chunk into a heap buffer, runs it through the native Resample, and appends the
 * converted bytes to a ByteList. readFrame moves one frameByteCount-sized block into an AudioFrame
 * once enough bytes have built up. After release, addBuffer does nothing and the Resample instance
 * has been freed.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;

import com.jalnelix.android.lib.media.mediakit.core.source.AudioSource;
import com.jalnelix.android.lib.media.resample.AVSampleFormat;
import com.jalnelix.android.lib.media.resample.Resample;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class AudioFrameResample {
    private final ByteList byteList = new ByteList();
    private final int frameByteCount;
    private boolean release = false;
    private final Resample resample = new Resample();

    AudioFrameResample(int channelCount, int sampleBit, int sampleRate, AudioResampleConfig sampleConfig) {
        this.frameByteCount = sampleConfig.getFrameByteCount();
        // Arguments run input layout, format and rate, then output layout, format and rate.
        this.resample.init(getChannelLayout(channelCount), getSampleFormatBit(sampleBit), sampleRate, getChannelLayout(sampleConfig.getChannelCount()), getSampleFormatBit(sampleConfig.getSampleBit()), sampleConfig.getSampleRate());
    }

    AudioFrameResample(AudioSource audioSource, AudioResampleConfig sampleConfig) {
        this.frameByteCount = sampleConfig.getFrameByteCount();
        this.resample.init(getChannelLayout(audioSource.getAudioChannelCount()), getSampleFormatBit(audioSource.getAudioSampleBit()), audioSource.getAudioSampleRate(), getChannelLayout(sampleConfig.getChannelCount()), getSampleFormatBit(sampleConfig.getSampleBit()), sampleConfig.getSampleRate());
    }

    private long getChannelLayout(int channelCount) {
        // Counts above one share a single layout value; one or less gets the other.
        return channelCount > 1 ? 3 : 4;
    }

    private int getSampleFormatBit(int sampleBit) {
        if (sampleBit == 8) {
            return AVSampleFormat.AV_SAMPLE_FMT_U8.ordinal();
        }
        if (sampleBit == 16) {
            return AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal();
        }
        if (sampleBit == 32) {
            return AVSampleFormat.AV_SAMPLE_FMT_S32.ordinal();
        }
        // Unsupported widths such as 24 fall back to the signed 16-bit format.
        return AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal();
    }

    public void release() {
        if (!this.release) {
            this.release = true;
            this.resample.release();
            this.byteList.clear();
        }
    }

    public void addBuffer(ByteBuffer codecBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (!this.release) {
            int frameSize = bufferInfo.size;
            ((Buffer) codecBuffer).position(bufferInfo.offset);
            ((Buffer) codecBuffer).limit(bufferInfo.offset + frameSize);
            ByteBuffer inputBuffer = BufferPool.obtainHeap(frameSize);
            inputBuffer.put(codecBuffer);
            // The returned count sizes both the output buffer and the read that follows.
            int resampleSize = this.resample.resample(inputBuffer.array(), frameSize);
            ByteBuffer outputBuffer = BufferPool.obtainHeap(resampleSize);
            this.resample.read(outputBuffer.array(), resampleSize);
            this.byteList.add(outputBuffer.array(), 0, resampleSize);
            BufferPool.recycle(inputBuffer);
            // Both temporary buffers go back to BufferPool once their bytes have been handed to
            // byteList.
            BufferPool.recycle(outputBuffer);
        }
    }

    public void flush() {
        // Called on seek so bytes decoded before the jump are not mixed into later frames.
        this.byteList.clear();
    }

    public boolean isCanRead() {
        return this.byteList.size() >= this.frameByteCount;
    }

    public void readFrame(AudioFrame audioFrame) {
        if (isCanRead()) {
            ByteBuffer buffer = audioFrame.getBuffer();
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(this.frameByteCount);
            audioFrame.setOffset(0);
            audioFrame.put(this.byteList.get(), 0, this.frameByteCount);
            // Leftover bytes stay queued for the next frame: with 4096-byte frames and 6000
            // buffered, 1904 remain after one read.
            this.byteList.remove(0, this.frameByteCount);
            return;
        }
        // Short of a full frame, the frame is cleared over its current offset and size instead of
        // being filled.
        audioFrame.clear();
    }

    public int getFrameByteCount() {
        return this.frameByteCount;
    }
}
