/*
 * Callback through which a SurfaceTexture is handed over to be released.
 */
package com.jalnelix.android.lib.vdplayer.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHost {
    void releaseSurfaceTexture(SurfaceTexture surfaceTexture);
}
