/*
 * Holds the fixed audio settings an encoder is configured from, and only its Builder can create
 * one. build() rejects an empty MIME type and a non-positive channel count, sample rate or sample
 * bit. The AAC profile is not checked, so 0 can reach the encoder, which replaces it with a
 * default. getPcmEncoding turns the sample bit size into an Android PCM encoding constant.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.AudioFormat;
import android.text.TextUtils;

public class AudioEncoderConfig extends CodecConfig {

    private final int channelCount;

    private final int sampleRate;

    /**
     * Zero when unset; AudioEncoder substitutes AAC-LC for 0.
     */
    private final int aacProfile;

    /**
     * Bits per sample, which also drives AudioEncoder's bit rate and maximum input size.
     */
    private final int sampleBit;

    private AudioEncoderConfig(String mimType, int channelCount, int sampleRate,
            int aacProfile, int sampleBit) {
        super(mimType);
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.aacProfile = aacProfile;
        this.sampleBit = sampleBit;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSampleBit() {
        return sampleBit;
    }

    public int getAACProfile() {
        return aacProfile;
    }

    /**
     * 8 and 16 map to integer PCM and 32 maps to float PCM; any other size, such as 24, falls back
     * to 16-bit.
     */
    public int getPcmEncoding() {
        if (sampleBit == 8) {
            return AudioFormat.ENCODING_PCM_8BIT;
        } else if (sampleBit == 16) {
            return AudioFormat.ENCODING_PCM_16BIT;
        } else if (sampleBit == 32) {
            return AudioFormat.ENCODING_PCM_FLOAT;
        }
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * Fields start as zero or null, so a required value left unset fails in build().
     */
    public static final class Builder {

        private String mimType;
        private int channelCount;
        private int sampleRate;
        private int aacProfile;
        private int sampleBit;

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setAACProfile(int aacProfile) {
            this.aacProfile = aacProfile;
            return this;
        }

        public Builder setSampleBit(int sampleBit) {
            this.sampleBit = sampleBit;
            return this;
        }

        public Builder setMimType(String mimType) {
            this.mimType = mimType;
            return this;
        }

        /**
         * Checks run in order, so only the first invalid value is reported.
         */
        public AudioEncoderConfig build() {
            // TextUtils.isEmpty rejects both null and the empty string.
            if (TextUtils.isEmpty(mimType)) {
                throw new IllegalArgumentException("AudioDecoder mimeType is Empty");
            }
            if (channelCount <= 0) {
                throw new IllegalArgumentException("AudioDecoder channel count is zero");
            }
            if (sampleRate <= 0) {
                throw new IllegalArgumentException("AudioDecoder sample rate is zero");
            }
            if (sampleBit <= 0) {
                throw new IllegalArgumentException("AudioDecoder sample bit is zero");
            }
            return new AudioEncoderConfig(mimType, channelCount, sampleRate, aacProfile, sampleBit);
        }
    }
}
