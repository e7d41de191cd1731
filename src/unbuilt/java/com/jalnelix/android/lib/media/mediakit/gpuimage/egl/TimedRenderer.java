/*
 * Extends surface teardown so that it also releases the source SurfaceTexture or Surface, but only
 * when ownsSurface is set.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.egl;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

public class TimedRenderer extends Renderer {
    private Object source;
    private boolean ownsSurface;

    @Override
    public void destroy() {
        super.destroy();
        if (ownsSurface) {
            if (source instanceof SurfaceTexture) {
                // isReleased exists only from API 26, so on older versions the texture is always
                // released without that check.
                boolean isReleased = Build.VERSION.SDK_INT >= 26 && ((SurfaceTexture) source).isReleased();
                if (!isReleased) {
                    ((SurfaceTexture) source).release();
                }
            }
            if (source instanceof Surface) {
                ((Surface) source).release();
            }
        }
        source = null;
    }
}
