/*
 * Holds the immutable parameters an audio decoder is configured from: the stream's channel count,
 * sample rate and sample size, optional codec-specific data and an optional input size limit. The
 * PCM encoding is derived once from the sample size in the constructor rather than on each call.
 * Instances are produced by a Builder that validates the required fields and leaves the optional
 * ones unchecked.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.AudioFormat;
import android.text.TextUtils;

public class AudioDecoderConfig extends CodecConfig {
    private final int channelCount;
    private final int sampleRate;
    private final int sampleBit;
    private final int pcmEncoding;
    /**
     * Codec-specific data; null means the key is left out of the decoder format, and the array is
     * kept by reference as given.
     */
    private final byte[] csd0;
    private final byte[] csd1;
    /**
     * 0 or less means no input size limit is written into the decoder format.
     */
    private final int maxInputSize;

    AudioDecoderConfig(String mimeType,
                       int channelCount,
                       int sampleRate,
                       int sampleBit,
                       byte[] csd0,
                       byte[] csd1,
                       int maxInputSize) {
        super(mimeType);
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.sampleBit = sampleBit;
        this.maxInputSize = maxInputSize;
        // 8 bits maps to 8-bit PCM, 32 to float, and every other size, e.g. 24, to 16-bit.
        this.pcmEncoding = sampleBit == 8 ? AudioFormat.ENCODING_PCM_8BIT
                : sampleBit == 32 ? AudioFormat.ENCODING_PCM_FLOAT
                : AudioFormat.ENCODING_PCM_16BIT;
        this.csd0 = csd0;
        this.csd1 = csd1;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getPcmEncoding() {
        return pcmEncoding;
    }

    public byte[] getCsd0() {
        return csd0;
    }

    public byte[] getCsd1() {
        return csd1;
    }

    public int getMaxInputSize() {
        return maxInputSize;
    }

    public static final class Builder {
        private int channelCount;
        private int sampleRate;
        private int sampleBit;
        private String mimeType;
        private int maxInputSize;
        private byte[] csd0;
        private byte[] csd1;

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setSampleBit(int sampleBit) {
            this.sampleBit = sampleBit;
            return this;
        }


        /**
         * Optional; leaving csd0 or csd1 null makes the decoder skip that key.
         */
        public Builder setCsd0(byte[] csd0) {
            this.csd0 = csd0;
            return this;
        }

        public Builder setCsd1(byte[] csd1) {
            this.csd1 = csd1;
            return this;
        }

        /**
         * Empty or null mime type and non-positive channel count, sample rate or sample bit throw
         * IllegalArgumentException; the csd arrays may be null and are not checked.
         */
        public AudioDecoderConfig build() {
            if (TextUtils.isEmpty(mimeType)) {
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
            return new AudioDecoderConfig(mimeType, channelCount, sampleRate, sampleBit, csd0, csd1, maxInputSize);
        }
    }
}
