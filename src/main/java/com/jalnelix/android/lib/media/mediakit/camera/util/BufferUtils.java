package com.jalnelix.android.lib.media.mediakit.camera.util;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a full-screen quad, and float buffers made from them.
 */
public class BufferUtils {
    /**
     * Triangle strip over the whole viewport: bottom left, bottom right, top left, top right.
     */
    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * The texture corners matching VERTEX_COORDS.
     */
    public static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = GlUtils.createFloatBuffer(coords.length);
        buffer.put(coords).position(0);
        return buffer;
    }
}
