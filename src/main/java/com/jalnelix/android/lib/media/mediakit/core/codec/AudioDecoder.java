/*
 * Builds and configures an audio MediaCodec decoder from an AudioDecoderConfig, in the same shape
 * as the encoder. The CodecWrapper hooks cast the config and delegate, with createHardwareDecoder
 * for the primary codec and createSoftwareDecoder for the fallback, both looked up by mime type.
 * configureDecoder writes the required format keys and adds codec-specific data and an input size
 * limit only when they are present.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder extends CodecWrapper {

    /**
     * Casting fails with ClassCastException for any config other than AudioDecoderConfig.
     */
    @Override
    protected MediaCodec createFallbackCodec(CodecConfig codecConfig) throws IOException {
        return createFallbackDecoder((AudioDecoderConfig) codecConfig);
    }

    @Override
    protected void configureCodec(MediaCodec mediaCodec, CodecConfig codecConfig) {
        configureDecoder(mediaCodec, (AudioDecoderConfig) codecConfig);
    }

    @Override
    protected MediaCodec createPrimaryCodec(CodecConfig codecConfig) throws IOException {
        return createDecoder((AudioDecoderConfig) codecConfig);
    }

    public AudioDecoder(AudioDecoderConfig config) {
        super(config);
    }

    protected MediaCodec createDecoder(AudioDecoderConfig codecConfig) throws IOException {
        return createHardwareDecoder(codecConfig.getMimeType());
    }

    protected MediaCodec createFallbackDecoder(AudioDecoderConfig codecConfig) throws IOException {
        return createSoftwareDecoder(codecConfig.getMimeType());
    }

    protected void configureDecoder(MediaCodec codec, AudioDecoderConfig codecConfig) {
        MediaFormat decoderMediaFormat = new MediaFormat();
        decoderMediaFormat.setString(MediaFormat.KEY_MIME, codecConfig.getMimeType());
        // anyway, we would need the following information
        decoderMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, codecConfig.getChannelCount());
        decoderMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, codecConfig.getSampleRate());
        decoderMediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, codecConfig.getPcmEncoding());
        // may or maynot present
        if (codecConfig.getCsd0() != null) {
            decoderMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(codecConfig.getCsd0()));
        }
        if (codecConfig.getCsd1() != null) {
            decoderMediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(codecConfig.getCsd1()));
        }
        // A value of 0 or below leaves the key unset.
        if (codecConfig.getMaxInputSize() > 0) {
            decoderMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, codecConfig.getMaxInputSize());
        }
        // Flags 0, without CONFIGURE_FLAG_ENCODE, puts the codec in decode mode.
        codec.configure(decoderMediaFormat, null, null, 0);
    }
}
