/*
 * Reacts to phone state. A ringing or active call stops any running export, hides its progress and
 * pauses playback, and returning to idle resumes playback. The weak reference keeps this listener
 * from holding the activity alive, and events are ignored once it is gone.
 */
package com.fenvolin.lib.libxy.vd.edit

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import java.lang.ref.WeakReference

internal class PhoneCallListener(private val phoneListenerFactory: PhoneListenerFactory) :
    PhoneStateListener() {
    private val activity = WeakReference(phoneListenerFactory.activity)
    override fun onCallStateChanged(state: Int, incomingNumber: String) {
        super.onCallStateChanged(state, incomingNumber)
        val ac = activity.get() ?: return
        when (state) {
            TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> {
                if (phoneListenerFactory.activity.exporting) {
                    ac.stopGenerate()
                    ac.workLoadingProgress.dismiss()
                }
                ac.pausePlay()
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                ac.resumePlay()
            }
        }
    }
}
