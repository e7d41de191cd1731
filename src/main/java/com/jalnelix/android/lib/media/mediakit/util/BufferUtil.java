/*
 * Copies the contents of NIO byte and float buffers into new arrays.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class BufferUtil {

    public static byte[] getByte(ByteBuffer buffer){
        if(buffer == null){
            return null;
        }
        // Copies from index 0 to the limit. Mark and reset leave the position at 0, not at its
        // earlier value.
        buffer.position(0);
        buffer.mark();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        buffer.reset();
        return data;
    }
    public static float[] getFloat(FloatBuffer buffer){
        if(buffer == null){
            return null;
        }
        // Copies the whole capacity regardless of limit, then restores both position and limit.
        int position = buffer.position();
        float[] data = new float[buffer.capacity()];
        int limit = buffer.limit();
        buffer.limit(buffer.capacity());
        buffer.position(0);
        buffer.get(data);
        buffer.position(position);
        buffer.limit(limit);
        return data;
    }
}
