/*
 * Receives frame-rate callbacks from the camera and discards each reported value.
 */
package com.fenvolin.lib.libxy.vd.record

import com.jalnelix.android.lib.media.mediakit.camera.callback.OnFpsListener

object FpsCallbackListener : OnFpsListener {
    override fun onFpsCallback(fps: Float) {
    }
}
