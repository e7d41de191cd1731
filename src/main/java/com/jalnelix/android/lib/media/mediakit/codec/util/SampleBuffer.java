/*
 * Pairs a byte buffer with the info that describes its sample.
 */
package com.jalnelix.android.lib.media.mediakit.codec.util;

import android.media.MediaCodec.BufferInfo;

import java.nio.ByteBuffer;

public class SampleBuffer {
    public ByteBuffer buffer;
    public BufferInfo bufferInfo;
}
