package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

/**
 * Audio encoder (AAC from PCM) on the synchronous codec base.
 */
public class AudioEncoder extends SyncMediaCodec {

    public AudioEncoder() {
        // Encoder (2) for an audio track (1).
        super(2, 1);
    }

    @Override
    protected void onCodecConfigure(MediaCodec mediaCodec) {
        if (!MediaFormatUtils.isCompleteAudioFormat(inputFormat)) {
            throw new IllegalArgumentException(getName() + " input format is not complete, input format" + inputFormat);
        }
        mediaCodec.configure(inputFormat, null, null, codecFlag);
    }
}
