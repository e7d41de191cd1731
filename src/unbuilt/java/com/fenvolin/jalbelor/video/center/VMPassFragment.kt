/*
 * Shows the pass tab of the video manager and connects its adapter's row callbacks to actions of
 * the base fragment. The adapter is built lazily on first access, so mContext must be usable by
 * then. Delete moves a video to the trash after confirmation, recycle opens a service entry, and
 * preview is refused for some video states.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel

class VMPassFragment : VideoManagerFragment() {

    val adapter: VMPassAdapter by lazy { VMPassAdapter(mContext) }
    override fun getAdapter(): VMAdapter = adapter
    override fun getTab(): VMTab = VMTab.TAB_PASS

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.setItemListener(PassItemListener(this))
    }

    class PassItemListener(private val fragment: VMPassFragment) : VMPassAdapter.ItemListener {

        override fun onDeleteClick(video: VideoModel.Video) {
            try {
                // A failure in click logging is caught and printed, so the delete flow below still
                // runs.
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100472, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            fragment.showConfirmDialog("确认要删除视频吗？", "15天内，可在已删除列表中恢复") {
                // Sends true, where the trash tab's restore sends false; the trailing block
                // enables the trash tab and drops the row locally.
                fragment.updateMediaStatus(video.vimgId, true) {
                    fragment.enableTab(VMTab.TAB_TRASH)
                    fragment.adapter.removeItem(video)
                    // If no row of view type 3 is left, for example because the last one was just
                    // removed, the whole list is reloaded.
                    if (fragment.adapter.getItems().none { it.getViewType() == 3 }) fragment.reload()
                }
            }
        }

        override fun onRecycleClick(video: VideoModel.Video) {
            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100471, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            fragment.openServiceEntry(video.vimgId)
        }

        override fun onPreviewClick(video: VideoModel.Video) {
            // A temporarily deleted video is refused before verification is checked, so it gets
            // the deleted message even if it is also unverified.
            if (video.isTmpDelete()) {
                val toast = Toast.makeText(fragment.mContext, "已删除的视频暂不支持预览", Toast.LENGTH_SHORT)
                toast.show()
                return
            }
            if (!video.isVerifyOk()) {
                // The message is built from the video's own verifyDesc.
                val toast = Toast.makeText(fragment.mContext, "${video.verifyDesc}的视频暂不支持预览", Toast.LENGTH_SHORT)
                toast.show()
                return
            }
            fragment.openPreview(video.vimgId)
        }

    }

}
