/*
 * Fills in AAC encoder defaults on the codec's input format. The constructor passes the AAC MIME
 * type and a 128 * 1024 bit rate to BaseEncoder. When the FrameCodec asks for its input format,
 * onInputFormat adds each missing key and keeps every value already present.
 */
package com.jalnelix.android.lib.media.mediakit.codec.encode;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameCodec;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameType;

public class AudioEncoder extends BaseEncoder {
    public final static String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * 比特率
     */
    private final static int BIT_RATE = 128 * 1024;
    /**
     * 声音 AAC AAC-LC 规格
     */
    private final static int AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    /**
     * 声音采样率
     */
    private final static int SAMPLE_RATE = 44100;

    /**
     * Written as KEY_MAX_INPUT_SIZE only when the format has no such key; it is the largest input
     * buffer size asked of the codec.
     */
    private final static int MAX_INPUT_SIZE = 12288;

    public AudioEncoder() {
        super(FrameType.AUDIO, MIME_TYPE, BIT_RATE);
    }

    /**
     * Each default is written only if its key is absent, so a format that already carries, say, a
     * 48000 Hz sample rate keeps it. The channel mask defaults to mono.
     */
    @Override
    public void onInputFormat(FrameCodec frameCodec, MediaFormat inputFormat) {
        // 采样
        if (!inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        }
        if (!inputFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
            inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE);
        }
        if (!inputFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
            inputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        }
        if (!inputFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        }
        if (!inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
        }
    }
}
