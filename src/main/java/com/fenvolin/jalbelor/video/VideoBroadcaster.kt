package com.fenvolin.jalbelor.video

import android.os.Bundle

/** The plug-in's local broadcasts after its videos change. */
object VideoBroadcaster {
    /** The list of the user's videos changed: the space is asked again and broadcast. */
    fun notifyVideoListChanged() = VideoSpaceManager.refreshCount()

    fun sendAction(action: String, extras: Bundle? = null) = VideoSpaceManager.sendBroadcast(action, extras)
}
