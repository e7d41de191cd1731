/*
 * Handles the server's reply to a delete request made for a VideoDeleteAction. On success it
 * refreshes the video space count, broadcasts which tabs must reload, then reloads the owning
 * fragment from page 0. On failure it shows the error message. When the request finishes, whether
 * it succeeded or failed, it closes the fragment's loading dialog.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.VideoSpaceManager
import com.fenvolin.jalbelor.wdkot.core.wdSmartMessage

class VideoDeleteCallback(private val deleteAction: VideoDeleteAction) : Callback.DefaultCommonCallback<Any>() {

    override fun onSuccess(result: Any?) {
        super.onSuccess(result)

        VideoSpaceManager.refreshCount()


        val localBundle = Bundle()
        // Maps the fragment's tab to the number sent in the broadcast: TAB_WAIT gives 1, TAB_FAIL
        // 2, TAB_TRASH 3, and any other tab, such as TAB_PASS, gives 0.
        val tabIndex = when (deleteAction.fragment.tab) {
            VMTab.TAB_WAIT -> 1
            VMTab.TAB_FAIL -> 2
            VMTab.TAB_TRASH -> 3
            else -> 0
        }
        // Trash is always included alongside the current tab, because deleted videos move
        // there.
        val tabs = arrayListOf(tabIndex, VMTab.TAB_TRASH.index)
        // Receivers read the list under whichTabs; deleting from TAB_FAIL sends 2 followed by
        // TAB_TRASH.index.
        localBundle.putIntegerArrayList("whichTabs", tabs)
        VideoSpaceManager.sendBroadcast(
                action = "com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_TAB",
                bundle = localBundle)

        // Passing false reloads page 0 but leaves this tab's bit in VideoTabStore as it is, unlike
        // the default refresh.
        deleteAction.fragment.refresh(false)
    }

    override fun onFail(error: IRequestError?) {
        super.onFail(error)
        error.wdSmartMessage()
    }

    override fun onFinished() {
        super.onFinished()
        deleteAction.fragment.dismissLoadingDialog()
    }

}
