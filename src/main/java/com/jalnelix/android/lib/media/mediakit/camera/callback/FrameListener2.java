package com.jalnelix.android.lib.media.mediakit.camera.callback;

/**
 * Told of the preview's frame rate after each rendered frame.
 */
public interface FrameListener2 {
    void onFpsChanged(float fps);
}
