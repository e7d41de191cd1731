/*
 * Backs the trash tab: it gives the base page a VMTrashAdapter and handles restore and permanent
 * delete. Restore calls trashVideo with false. On its callback it selects TAB_PASS, removes the
 * item, refreshes when the list is empty and shows a success toast. Delete asks for confirmation
 * and then calls removeVideo, with the same step of removing the item and refreshing when the list
 * is empty.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast

class TrashTabFragment : VideoCenterPage() {

    override val tab: VMTab
        get() = VMTab.TAB_TRASH

    override fun adapter(): VMAdapter {
        return getAdapter()
    }



    /**
     * Built lazily from mContext; adapter() and both listener methods use this one instance.
     */
    private val adapterLazy: Lazy<VMTrashAdapter> = lazy { VMTrashAdapter(mContext) }
    fun getAdapter():VMTrashAdapter  {
        return adapterLazy.value
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        getAdapter().setCallback(TrashAdapterListener())
    }

    inner class TrashAdapterListener : VMTrashAdapter.OnTrashActionListener {

        override fun onRestore(video: VideoModel.Video) {

            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100477, null, null);
            } catch (e: Exception) {

                e.printStackTrace();
            }


            // Unlike onDelete, restore runs without a showConfirm step; the second argument false
            // is the trash flag that PassTabFragment sets to true.
            trashVideo(video.vimgId,  false, callback = {

                // 切换至通过tab
                tabSwitcher.select(VMTab.TAB_PASS)
                getAdapter().remove(video)

                if (!getAdapter().hasItems()) {

                    // Checked after remove, so removing the last item triggers the reload.
                    refresh()
                }

                mContext.wdToast("恢复成功")
            })

        }

        override fun onDelete(video: VideoModel.Video) {

            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100476, null, null);
            } catch (e: Exception) {

                e.printStackTrace();
            }

            showConfirm("确认要删除视频吗？", "彻底删除后，将无法恢复") {
                removeVideo(video.vimgId, callback = {

                    getAdapter().remove(video)
                    if (!getAdapter().hasItems()) {

                        refresh()
                    }

                })

            }
        }


    }

}
