/*
 * Supplies a new CameraAspectDrawable on each call, as a no-argument factory function.
 */
package com.fenvolin.lib.libxy.vd.record

import com.jalnelix.android.lib.media.mediakit.camera.CameraAspectDrawable

object CameraAspectDrawableFactory : () -> CameraAspectDrawable {
    override fun invoke(): CameraAspectDrawable = CameraAspectDrawable()
}
