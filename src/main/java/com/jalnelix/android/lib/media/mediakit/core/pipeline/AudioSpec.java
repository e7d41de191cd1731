package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.media.AudioFormat;

/**
 * The PCM the timeline's audio is mixed to: 44.1 kHz, 16-bit stereo, cut into frames of
 * getFrameInterval() ms (getFrameSize() bytes each).
 */
public class AudioSpec {
    private final int sampleRate;
    private final int channelCount;
    private final int bitDepth;
    private final int frameInterval;

    private AudioSpec(int sampleRate, int channelCount, int bitDepth, int frameInterval) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitDepth = bitDepth;
        this.frameInterval = frameInterval;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getChannelConfig() {
        return channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    public int getAudioFormat() {
        return bitDepth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * Milliseconds of sound per frame.
     */
    public int getFrameInterval() {
        return frameInterval;
    }

    /**
     * Bytes per frame: 20 ms at 44.1 kHz, 16-bit stereo is 882 samples, 3528 bytes.
     */
    public int getFrameSize() {
        return sampleRate * frameInterval / 1000 * channelCount * bitDepth / 8;
    }

    public static final class AudioSpecBuilder {
        public AudioSpec build() {
            return new AudioSpec(44100, 2, 16, 20);
        }
    }
}
