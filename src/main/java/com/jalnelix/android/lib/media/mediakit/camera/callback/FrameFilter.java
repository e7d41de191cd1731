package com.jalnelix.android.lib.media.mediakit.camera.callback;

/**
 * Camera hook kept in CameraConfig; nothing calls it yet.
 */
public interface FrameFilter {
}
