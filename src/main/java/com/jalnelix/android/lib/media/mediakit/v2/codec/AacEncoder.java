/*
 * Configures an audio encoder from inputFormat. It first requires a complete audio format, then
 * fills in missing sample rate, AAC profile, PCM encoding and channel mask. It derives bit rate
 * and maximum input size from channel count, sample rate and sample bit depth, and passes the
 * format to MediaCodec.configure with the encode flag.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

public class AacEncoder extends BaseCodec implements Encoder {

    public AacEncoder() {
        // encoder, audio
        super(2, 1);
    }

    @Override
    public void configure(MediaCodec codec) {
        if (!MediaFormatUtils.isCompleteAudioFormat(inputFormat)) {
            throw new IllegalArgumentException(describe() + " input format is not complete, input format" + inputFormat);
        }
        MediaFormatUtils.setIntIfMissing(inputFormat, MediaFormat.KEY_SAMPLE_RATE, 44100);
        MediaFormatUtils.setIntIfMissing(inputFormat, MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        MediaFormatUtils.setIntIfMissing(inputFormat, MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        MediaFormatUtils.setIntIfMissing(inputFormat, MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        int channelCount = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRateHz = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_SAMPLE_RATE);
        int pcmBits = MediaFormatUtils.getAudioSampleBit(inputFormat);

        // Bytes for 2048 samples per channel; for example, 2 channels of 16-bit PCM give 2048 * 2
        // * 16 / 8 = 8192.
        int desireInputSize = 2048 * channelCount * pcmBits / 8;

        // Uncompressed PCM rate, used only when no bit rate is given; for example, 44100 Hz, 2
        // channels and 16 bits give 1,411,200.
        int bitRate = sampleRateHz * channelCount * pcmBits;

        MediaFormatUtils.setIntIfMissing(inputFormat, MediaFormat.KEY_BIT_RATE, bitRate);
        MediaFormatUtils.setIntIfMissing(inputFormat, MediaFormat.KEY_MAX_INPUT_SIZE, desireInputSize);

        codec.configure(inputFormat, null, null, flags);
    }


}
