/*
 * Holds the immutable audio parameters an AAC encoder is configured from, and is built through a
 * validating Builder. Bit depth also decides the PCM sample format reported to the encoder. A
 * profile of 0 leaves the choice to the encoder, which then picks AAC-LC.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.AudioFormat;
import android.text.TextUtils;

public class AacEncoderConfig extends CodecConfig {

    private final int channelCount;
    private final int sampleRate;
    private final int bitDepth;
    private final int aacProfile;

    /**
     * Private, so instances come only from Builder.build(), which has already checked every
     * argument except the profile.
     */
    private AacEncoderConfig(
            String mimeType,
            int channelCount,
            int sampleRate,
            int aacProfile,
            int bitDepth) {
        super(mimeType);
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.aacProfile = aacProfile;
        this.bitDepth = bitDepth;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getAacProfile() {
        return aacProfile;
    }

    /**
     * Maps bit depth to an AudioFormat encoding: 8 and 16 map directly, 32 is taken as float PCM,
     * and any other depth, such as 24, falls back to 16-bit.
     */
    public int getPcmEncoding() {
        if (bitDepth == 8) {
            return AudioFormat.ENCODING_PCM_8BIT;
        }
        if (bitDepth == 16) {
            return AudioFormat.ENCODING_PCM_16BIT;
        }
        if (bitDepth == 32) {
            return AudioFormat.ENCODING_PCM_FLOAT;
        }
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public static final class Builder {
        private int channelCount;
        private int sampleRate;
        private int bitDepth;
        private String mimeType;
        private int aacProfile;

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setBitDepth(int bitDepth) {
            this.bitDepth = bitDepth;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Rejects a null or empty mime type and any non-positive channel count, sample rate or bit
         * depth with IllegalArgumentException. Unset int fields stay 0, so each of those three
         * must be set before building.
         */
        public AacEncoderConfig build() {
            if (TextUtils.isEmpty(mimeType)) {
                throw new IllegalArgumentException("AudioDecoder mimeType is Empty");
            }
            if (channelCount <= 0) {
                throw new IllegalArgumentException("AudioDecoder channel count is zero");
            }
            if (sampleRate <= 0) {
                throw new IllegalArgumentException("AudioDecoder sample rate is zero");
            }
            if (bitDepth <= 0) {
                throw new IllegalArgumentException("AudioDecoder sample bit is zero");
            }
            return new AacEncoderConfig(mimeType, channelCount, sampleRate, aacProfile, bitDepth);
        }
    }
}
