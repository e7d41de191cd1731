/*
 * Shows the wait tab of the video manager with a lazily built adapter whose listener is set in
 * onViewCreated. Its rows offer only deletion, which logs the click and then, after confirmation,
 * calls deleteForever directly, with no trash step in between.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel

class VMWaitFragment : VideoManagerFragment() {

    val adapter: VMWaitAdapter by lazy { VMWaitAdapter(mContext) }
    override fun getAdapter(): VMAdapter = adapter
    override fun getTab(): VMTab = VMTab.TAB_WAIT

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.setItemListener(WaitItemListener(this))
    }

    class WaitItemListener(private val fragment: VMWaitFragment) : VMWaitAdapter.ItemListener {

        override fun onDeleteClick(video: VideoModel.Video) {
            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100474, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The dialog's note warns that a video still in review cannot be restored once it is
            // deleted, which matches the direct deleteForever call.
            fragment.showConfirmDialog("确认要删除视频吗？", "审核中的视频删除后，将无法恢复") {
                fragment.deleteForever(video)
            }
        }

    }

}
