/*
 * Abstract factory that builds a GpuRenderer for a given SurfaceTexture.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.graphics.SurfaceTexture;

public abstract class TextureRenderFactory {

    public abstract GpuRenderer createRenderer(SurfaceTexture surfaceTexture);
}
