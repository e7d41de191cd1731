/*
 * Base type for players that attach a SurfaceTexture as a preview.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.graphics.SurfaceTexture;

public abstract class AbsMediaPlayer {

    public abstract WDPreviewSurface addPreview(SurfaceTexture surface);
}
