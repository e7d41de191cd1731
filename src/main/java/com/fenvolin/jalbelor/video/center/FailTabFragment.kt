/*
 * Backs the failed-review tab of the video center: it binds the tab to VMTab.TAB_FAIL, gives the
 * base page a VMFailAdapter and wires that adapter's delete callback. A delete sends a click log
 * and asks for confirmation through showConfirm. It then calls removeVideo, whose callback drops
 * the item from the adapter and calls refresh once the list is empty.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel

class FailTabFragment : VideoCenterPage() {

    override val tab: VMTab
        get() = VMTab.TAB_FAIL

    override fun adapter(): VMAdapter {
        return getAdapter()
    }



    /**
     * Built from mContext on the first getAdapter call, so adapter() and the listener share one
     * instance.
     */
    private val adapterLazy: Lazy<VMFailAdapter> = lazy { VMFailAdapter(mContext) }
    fun getAdapter():VMFailAdapter  {
        return adapterLazy.value
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        getAdapter().setCallback(FailAdapterListener())
    }

    inner class FailAdapterListener : VMFailAdapter.OnDeleteListener {

        override fun onDelete(video: VideoModel.Video) {

            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101152, null, null);
            } catch (e: Exception) {

                e.printStackTrace();
            }


            showConfirm("确认删除该视频吗？", "审核失败的视频删除后，将无法恢复") {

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
