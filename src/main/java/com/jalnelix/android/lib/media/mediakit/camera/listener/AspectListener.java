package com.jalnelix.android.lib.media.mediakit.camera.listener;

/**
 * Told when CameraConfig's aspect ratio changes, with the new ratio less the old one.
 */
public interface AspectListener {
    void onAspectChanged(float aspectDiff);
}
