/*
 * Getter and setter for a SurfaceTexture, plus the ISurfaceTextureHost that can be asked to
 * release one.
 */
package com.jalnelix.android.lib.vdplayer.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHolder {
    SurfaceTexture getSurfaceTexture();
    void setSurfaceTexture(SurfaceTexture surfaceTexture);
    void setSurfaceTextureHost(ISurfaceTextureHost surfaceTextureHost);
}
