/*
 * Keeps a float array of (x, y) vertex pairs in a direct buffer that GL can read.
 */
package com.jalnelix.android.lib.media.mediakit.camera.beauty;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * 2D vertex coordinates in a direct float buffer, for glVertexAttribPointer.
 */
class CoordinatesBuffer {
    private static final int VERTEX_LENGTH = 2;
    private final FloatBuffer buffer;

    CoordinatesBuffer(float[] coordinates) {
        buffer = GlUtils.createFloatBuffer(coordinates.length);
        // The position is reset to 0 after the put, so that GL reads the coordinates from the
        // first vertex.
        buffer.put(coordinates).position(0);
    }

    FloatBuffer getBuffer() {
        return buffer;
    }

    int getVertexLength() {
        // Two floats per vertex, the size argument for glVertexAttribPointer.
        return VERTEX_LENGTH;
    }

    void rewind() {
        buffer.rewind();
    }
}
