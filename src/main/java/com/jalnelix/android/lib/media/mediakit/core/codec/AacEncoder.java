/*
 * Builds and configures an AAC MediaCodec encoder from an AacEncoderConfig. The three overridden
 * CodecWrapper hooks cast the generic config and delegate to encoder-specific methods. The primary
 * codec is requested through createHardwareEncoder and the fallback through createSoftwareEncoder,
 * both by mime type. configureEncoder turns the config into a MediaFormat with a derived bit rate
 * and input buffer size, then configures the codec for encoding.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

public class AacEncoder extends CodecWrapper {

    /**
     * Each hook casts to AacEncoderConfig, so any other config type throws ClassCastException.
     */
    @Override
    protected MediaCodec createFallbackCodec(CodecConfig codecConfig) throws IOException {
        return createFallbackEncoder((AacEncoderConfig) codecConfig);
    }

    @Override
    protected void configureCodec(MediaCodec mediaCodec, CodecConfig codecConfig) {
        configureEncoder(mediaCodec, (AacEncoderConfig) codecConfig);
    }

    @Override
    protected MediaCodec createPrimaryCodec(CodecConfig codecConfig) throws IOException {
        return createEncoder((AacEncoderConfig) codecConfig);
    }

    public AacEncoder(AacEncoderConfig config) {
        super(config);
    }

    protected MediaCodec createEncoder(AacEncoderConfig codecConfig) throws IOException {
        return createHardwareEncoder(codecConfig.getMimeType());
    }

    protected MediaCodec createFallbackEncoder(AacEncoderConfig codecConfig) throws IOException {
        return createSoftwareEncoder(codecConfig.getMimeType());
    }

    protected void configureEncoder(MediaCodec codec, AacEncoderConfig codecConfig) {

        MediaFormat encodeMediaFormat = new MediaFormat();
        encodeMediaFormat.setString(MediaFormat.KEY_MIME, codecConfig.getMimeType());
        encodeMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, codecConfig.getChannelCount());
        encodeMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, codecConfig.getSampleRate());
        // A profile of 0 means none was chosen, so AAC-LC is used in its place.
        encodeMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, codecConfig.getAacProfile() == 0 ?
                MediaCodecInfo.CodecProfileLevel.AACObjectLC : codecConfig.getAacProfile());
        encodeMediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, codecConfig.getPcmEncoding());

        int sampleRate = codecConfig.getSampleRate();
        int bitDepth = codecConfig.getBitDepth();
        int frameSizeInFrames = 2304;
        int channelCount = codecConfig.getChannelCount();
        // Room for 2304 sample frames of raw PCM; for example, 2 channels at 16 bits gives 2 *
        // 2304 * 16 / 8 = 9216 bytes per input buffer.
        int maxInputSize = channelCount * frameSizeInFrames * bitDepth / 8;
        // This is the uncompressed PCM rate used as the AAC target, e.g. 44100 * 2 * 16 =
        // 1,411,200 bits per second.
        int targetBitRate = sampleRate * channelCount * bitDepth;

        encodeMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitRate);
        encodeMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

        // The null surface and null crypto leave plain byte-buffer encoding, and
        // CONFIGURE_FLAG_ENCODE selects encoder mode.
        codec.configure(encodeMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }
}
