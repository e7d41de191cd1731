/*
 * Mutable holder for one frame's data. It pairs a ByteBuffer with an offset, size, timestamp in
 * microseconds and flags that mirror MediaCodec's buffer info, plus one extra flag used when
 * muxing.
 */
package com.jalnelix.android.lib.media.mediakit.codec.frame;

import android.media.MediaCodec;

import androidx.annotation.IntDef;

import java.nio.ByteBuffer;

/**
 * 参考的{@link android.media.MediaCodec}
 */
public class FrameBuffer {
    public static final int BUFFER_FLAG_KEY_FRAME = MediaCodec.BUFFER_FLAG_KEY_FRAME;
    public static final int BUFFER_FLAG_CODEC_CONFIG = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
    public static final int BUFFER_FLAG_END_OF_STREAM = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
    public static final int BUFFER_FLAG_PARTIAL_FRAME = MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;

    /**
     * 用于最后合成封装时
     */
    public static final int BUFFER_FLAG_MUXER_DATA = 1 << 4;
    @BUFFER_FLAG
    public int flags;
    public int offset;
    public int size;
    public long presentationTimeUs;
    private ByteBuffer buffer;


    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Resets every field and drops the buffer reference, so the instance can be reused for another
     * frame.
     */
    public void clear() {
        flags = 0;
        buffer = null;
        offset = 0;
        size = 0;
        presentationTimeUs = 0;
    }

    /**
     * flag = true lets annotated values be bitwise combinations of these constants, not just one
     * of them.
     */
    @IntDef(flag = true, value = {BUFFER_FLAG_KEY_FRAME, BUFFER_FLAG_CODEC_CONFIG, BUFFER_FLAG_END_OF_STREAM, BUFFER_FLAG_PARTIAL_FRAME, BUFFER_FLAG_MUXER_DATA})
    public @interface BUFFER_FLAG {

    }
}
