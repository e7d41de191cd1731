/*
 * Immutable description of the target PCM frame: channel count, sample rate, bits per sample and
 * samples per frame, built through Builder with defaults of 2 channels, 44100 Hz, 16 bits and 1024
 * samples. The constructor derives the frame's byte size, its duration in whole milliseconds
 * passed up to ResampleConfig, and two constants chosen from the channel count and the sample bit.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

public class AudioResampleConfig extends ResampleConfig {
    private final int channelConfig;
    private final int channelCount;
    private final int frameByteCount;
    private final int pcmEncoding;
    private final int sampleBit;
    private final int sampleCount;
    private final int sampleRate;

    public static final class Builder {
        private int channelCount = 2;
        private int sampleRate = 44100;
        private int sampleBit = 16;
        private int sampleCount = 1024;

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setSampleCount(int sampleCount) {
            this.sampleCount = sampleCount;
            return this;
        }

        public Builder setSampleBit(int sampleBit) {
            this.sampleBit = sampleBit;
            return this;
        }

        public AudioResampleConfig build() {
            return new AudioResampleConfig(this.channelCount, this.sampleRate, this.sampleBit, this.sampleCount);
        }
    }

    AudioResampleConfig(int channelCount, int sampleRate, int sampleBit, int sampleCount) {
        // Integer division truncates: 1024 samples at 44100 Hz give 1024000 / 44100 = 23 ms; a
        // zero sample rate throws ArithmeticException.
        super((sampleCount * 1000) / sampleRate);
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.sampleBit = sampleBit;
        this.sampleCount = sampleCount;
        // Defaults give 2 * 16 * 1024 / 8 = 4096 bytes per frame; multiplying before dividing by 8
        // keeps the result exact whenever the total bit count is a multiple of 8.
        this.frameByteCount = (channelCount * sampleBit) * sampleCount / 8;
        // Any channel count other than 1, including values above 2, takes the second value.
        if (channelCount == 1) {
            this.channelConfig = 4;
        } else {
            this.channelConfig = 12;
        }
        // Bit widths other than 32 and 8 take the last value, 2.
        if (sampleBit == 32) {
            this.pcmEncoding = 4;
        } else if (sampleBit == 8) {
            this.pcmEncoding = 3;
        } else {
            this.pcmEncoding = 2;
        }
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public int getChannelConfig() {
        return this.channelConfig;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getSampleBit() {
        return this.sampleBit;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public int getFrameByteCount() {
        return this.frameByteCount;
    }

    public int getPcmEncoding() {
        return this.pcmEncoding;
    }
}
