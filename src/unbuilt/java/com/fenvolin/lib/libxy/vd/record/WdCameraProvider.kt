/*
 * Supplies the WDCamera returned by getInstance with a true argument.
 */
package com.fenvolin.lib.libxy.vd.record

import com.jalnelix.android.lib.media.mediakit.camera.WDCamera

object WdCameraProvider : () -> WDCamera {
    override fun invoke(): WDCamera {
        return WDCamera.getInstance(true)
    }
}
