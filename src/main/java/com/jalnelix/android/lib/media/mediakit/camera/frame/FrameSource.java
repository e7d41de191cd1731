package com.jalnelix.android.lib.media.mediakit.camera.frame;

import android.graphics.SurfaceTexture;

/**
 * Receives the camera's SurfaceTexture once it is made, before the camera opens.
 */
public interface FrameSource {
    void onTextureReady(SurfaceTexture surfaceTexture);
}
