package com.fenvolin.jalbelor.video

import android.content.Context
import android.os.Bundle

/**
 * The user's video space on the server (media/video.nums), under the names the pages call; the
 * work is VideoSpaceExt's.
 */
object VideoSpaceManager {
    /**
     * Asks the server for the space again; once it answers, the pages that show it hear
     * XY_ACTION_REFRESH_SPACE.
     */
    fun refreshCount() = VideoSpaceExt.refreshAndBroadcast()

    /** The last space the server gave. */
    fun getCount() = VideoSpaceExt.videoSpace

    /** Whether a video may be added; if the space is full, says so in a dialog. */
    fun checkSpace(context: Context, isManagePage: Boolean = false) = VideoSpaceExt.checkVideoSpace(context, isManagePage)

    fun openMallPage() = VideoSpaceExt.toVipPage()

    fun sendBroadcast(action: String, bundle: Bundle? = null) = VideoSpaceExt.sendAction(action = action, bundle = bundle)
}
