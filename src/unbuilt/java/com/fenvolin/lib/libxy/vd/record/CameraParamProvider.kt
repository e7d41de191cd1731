/*
 * Supplies CameraParam through its getInstance accessor, as a no-argument function.
 */
package com.fenvolin.lib.libxy.vd.record

import com.jalnelix.android.lib.media.mediakit.camera.param.CameraParam

object CameraParamProvider : () -> CameraParam {
    override fun invoke(): CameraParam = CameraParam.getInstance()
}
