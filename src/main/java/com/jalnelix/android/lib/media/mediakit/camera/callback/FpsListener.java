package com.jalnelix.android.lib.media.mediakit.camera.callback;

/**
 * Told of the preview's frame rate after each rendered frame.
 */
public interface FpsListener {
    void onFpsChanged(float fps);
}
