package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

/**
 * Audio decoder (to PCM) on the synchronous codec base.
 */
public class AudioDecoder extends SyncMediaCodec {

    public AudioDecoder() {
        // Decoder (1) for an audio track (1).
        super(1, 1);
    }

    @Override
    protected void onCodecConfigure(MediaCodec mediaCodec) {
        if (!MediaFormatUtils.isCompleteAudioFormat(inputFormat)) {
            throw new IllegalArgumentException(getName() + " input format is not complete, input format" + inputFormat);
        }
        mediaCodec.configure(inputFormat, null, null, codecFlag);
    }
}
