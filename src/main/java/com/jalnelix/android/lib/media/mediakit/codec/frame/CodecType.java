package com.jalnelix.android.lib.media.mediakit.codec.frame;

import android.media.MediaCodec;

/**
 * Whether a codec encodes or decodes; getFlag() is the flag MediaCodec.configure takes for it.
 */
public enum CodecType {
    ENCODE(MediaCodec.CONFIGURE_FLAG_ENCODE),
    DECODE(0);

    private final int flag;

    CodecType(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
