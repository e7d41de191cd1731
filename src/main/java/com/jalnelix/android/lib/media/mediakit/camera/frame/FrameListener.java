package com.jalnelix.android.lib.media.mediakit.camera.frame;

/**
 * Told of each camera frame; data is null when the frame went to a texture.
 */
public interface FrameListener {
    void onFrame(byte[] data);
}
