/*
 * Creates a PhoneCallListener bound to this factory's activity.
 */
package com.fenvolin.lib.libxy.vd.edit

internal class PhoneListenerFactory(val activity: VideoEditorActivity) : () -> PhoneCallListener {
    override fun invoke() = PhoneCallListener(this)
}
