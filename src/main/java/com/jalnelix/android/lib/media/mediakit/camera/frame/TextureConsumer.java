package com.jalnelix.android.lib.media.mediakit.camera.frame;

import android.graphics.SurfaceTexture;

/**
 * Takes each camera frame that arrives on the SurfaceTexture.
 */
public interface TextureConsumer {
    void consume(SurfaceTexture surfaceTexture);
}
