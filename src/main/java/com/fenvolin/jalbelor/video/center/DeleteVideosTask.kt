/*
 * Deletes a list of videos through an asynchronous server call and updates the video center page
 * from the result. The request carries each video's vimgId and the page's current tab value. On
 * success the task announces a list change, broadcasts a refresh action whose Bundle names tab
 * indices, and clears the page's loading flag. onFinished dismisses the loading dialog, and
 * failures are passed to wdSmartMessage.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.VideoBroadcaster
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdSmartMessage

/**
 * Any no-argument action; DeleteVideosTask implements it so whoever holds it can run it just by
 * calling it.
 */
internal typealias Task = () -> Unit

class DeleteVideosTask(private val page: VideoCenterPage, private val list: List<VideoModel.Video>) : Task {
    override fun invoke() = deleteSelectedVideos()

    fun deleteSelectedVideos() {
        ApiExecManager.getInstance().asyncThorRequest("media", "video.deleteVideos", "1.0", mapOf("videoIds" to list.map { it.vimgId }, "whichTab" to page.currentTab.value), object : Callback.DefaultCommonCallback<Any>() {
            override fun onSuccess(data: Any?) {
                super.onSuccess(data)
                VideoBroadcaster.notifyVideoListChanged()
                val bundle = Bundle()
                // Maps the current tab to an index, e.g. TAB_FAIL gives 2; any tab not listed
                // falls back to 0.
                val currentTabIndex = when (page.currentTab) {
                    VMTab.TAB_WAIT -> 1
                    VMTab.TAB_FAIL -> 2
                    VMTab.TAB_TRASH -> 3
                    else -> 0
                }
                // Both the current tab and the trash tab are asked to refresh.
                bundle.putIntegerArrayList("whichTabs", arrayListOf(currentTabIndex, VMTab.TAB_TRASH.index))
                VideoBroadcaster.sendAction(
                    action = "com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_TAB",
                    extras = bundle
                )
                page.setLoading(false)
            }

            override fun onFinished() {
                super.onFinished()
                page.dismissLoadingDialog()
            }

            override fun onFail(iRequestError: IRequestError?) {
                super.onFail(iRequestError)
                iRequestError.wdSmartMessage()
            }
        })
    }
}
