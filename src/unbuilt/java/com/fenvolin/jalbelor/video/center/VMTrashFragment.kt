/*
 * Shows the trash tab of the video manager, with a lazily built trash adapter whose row callbacks
 * are installed in onViewCreated. Restoring sends a status update with the flag false and drops
 * the row. Deleting forever asks for confirmation first and then hands the whole video to the base
 * fragment.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel

class VMTrashFragment : VideoManagerFragment() {

    val adapter: VMTrashAdapter by lazy { VMTrashAdapter(mContext) }
    override fun getAdapter(): VMAdapter = adapter
    override fun getTab(): VMTab = VMTab.TAB_TRASH

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.setItemListener(TrashItemListener(this))
    }

    class TrashItemListener(private val fragment: VMTrashFragment) : VMTrashAdapter.ItemListener {

        override fun onRestoreClick(video: VideoModel.Video) {
            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100477, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Sends false, where the pass tab's delete sends true; no tab is enabled here, and the
            // list reloads once no row of view type 3 remains.
            fragment.updateMediaStatus(video.vimgId, false) {
                fragment.adapter.removeItem(video)
                if (fragment.adapter.getItems().none { it.getViewType() == 3 }) fragment.reload()
            }
        }

        override fun onDeleteForeverClick(video: VideoModel.Video) {
            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100476, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            fragment.showConfirmDialog("确认要删除视频吗？", "彻底删除后，将无法恢复") {
                // This receives the full video rather than only its vimgId, and no row is removed
                // here.
                fragment.deleteForever(video)
            }
        }

    }

}
