package com.fenvolin.jalbelor.video

import android.content.Context

/** Whether the user may add a video now: the space check (with its dialog when full). */
object VideoPermission {
    fun check(context: Context, isManagePage: Boolean = false) = VideoSpaceManager.checkSpace(context, isManagePage)
}
