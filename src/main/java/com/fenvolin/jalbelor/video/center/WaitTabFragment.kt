/*
 * Backs the in-review tab: it gives the base page a VMWaitAdapter and registers a listener whose
 * single onAction handler deletes a video. The handler logs the click and confirms through
 * showConfirm. It then calls removeVideo, whose callback removes the item from the adapter and
 * calls refresh when nothing is left.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel

class WaitTabFragment : VideoCenterPage() {

    override val tab: VMTab
        get() = VMTab.TAB_WAIT

    override fun adapter(): VMAdapter {
        return getAdapter()
    }



    private val adapterLazy: Lazy<VMWaitAdapter> = lazy { VMWaitAdapter(mContext) }
    fun getAdapter():VMWaitAdapter  {
        return adapterLazy.value
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // This adapter takes its listener through setOnActionListener, unlike the setCallback used
        // by the other tabs.
        getAdapter().setOnActionListener(WaitAdapterListener())

    }

    inner class WaitAdapterListener : VMWaitAdapter.OnActionListener {

        override fun onAction(video: VideoModel.Video) {

            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100474, null, null);
            } catch (e: Exception) {

                e.printStackTrace();
            }

            showConfirm("确认要删除视频吗？", "审核中的视频删除后，将无法恢复") {

                removeVideo(videoId = video.vimgId, callback = {

                    getAdapter().remove(video);if (!getAdapter().hasItems()) {refresh()}
                })

            }
        }


    }


}
