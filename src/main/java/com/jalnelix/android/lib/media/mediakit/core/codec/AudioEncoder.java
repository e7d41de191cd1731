/*
 * Builds an audio encoder from an AudioEncoderConfig by supplying the hardware and software
 * MediaCodec creation hooks of the Codec base class. It then configures the chosen codec for
 * encoding, using the config's MIME type, channel count, sample rate, AAC profile and PCM sample
 * size.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

public class AudioEncoder extends Codec<AudioEncoderConfig> {

    public AudioEncoder(AudioEncoderConfig config) {
        super(config);
    }

    @Override
    protected MediaCodec onHardwareCodecCreate(AudioEncoderConfig codecConfig)
            throws IOException {
        return createHardwareEncoder(codecConfig.getMimeType());
    }

    @Override
    protected MediaCodec onSoftwareCodecCreate(AudioEncoderConfig codecConfig)
            throws IOException {
        return createSoftwareEncoder(codecConfig.getMimeType());
    }

    @Override
    protected void onMediaConfigure(MediaCodec mediaCodec, AudioEncoderConfig codecConfig) {
        MediaFormat decoderFormat = new MediaFormat();
        decoderFormat.setString(MediaFormat.KEY_MIME, codecConfig.getMimeType());
        decoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, codecConfig.getChannelCount());
        decoderFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, codecConfig.getSampleRate());
        // A profile of 0 is what the Builder leaves when setAACProfile is never called, and it
        // falls back to AAC-LC; any other value is passed through unchecked.
        decoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, codecConfig.getAACProfile() == 0 ?
                MediaCodecInfo.CodecProfileLevel.AACObjectLC : codecConfig.getAACProfile());
        decoderFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, codecConfig.getPcmEncoding());
        // The bit rate is the raw PCM rate: sample rate times bits per sample times channels, so
        // 44100 Hz, 16 bits and 2 channels give 1411200 bits per second.
        int bitRate = codecConfig.getSampleRate() * codecConfig.getSampleBit() * codecConfig.getChannelCount();
        // Input buffers are sized for 2304 samples per channel, in bytes: 2304 * 16 * 2 / 8 = 9216
        // bytes for 16-bit stereo.
        int maxInputSize = 2304 * codecConfig.getSampleBit() * codecConfig.getChannelCount() / 8;
        decoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        decoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        // The encode flag makes MediaCodec treat this format as the output encoding rather than as
        // decoder input.
        mediaCodec.configure(decoderFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
    }
}
