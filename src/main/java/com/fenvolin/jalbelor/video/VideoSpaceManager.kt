package com.fenvolin.jalbelor.video

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.lib.libxy.XYLibrary

/**
 * The user's video space on the server (media/video.nums).
 */
object VideoSpaceManager {
    /**
     * Asks the server for the space again; once it answers, the pages that show it hear
     * XY_ACTION_REFRESH_SPACE.
     */
    fun refreshCount() {
        ApiExecManager.getInstance().asyncThorRequest("media", "video.nums", "1.0", object : Callback.DefaultCommonCallback<String>() {
            override fun onSuccess(result: String?) {
                LocalBroadcastManager.getInstance(XYLibrary.app)
                    .sendBroadcast(Intent("com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_SPACE"))
            }
        })
    }
}
