/*
 * Backs the passed tab: it gives the base page a VMPassAdapter and handles its delete, edit and
 * preview actions. Delete does not remove the video outright: it moves it to the trash through
 * trashVideo, then switches the tab switcher to TAB_TRASH and drops the item locally. Edit and
 * preview pass the vimgId to editVideo or previewVideo once their checks succeed.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.VideoPermission
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast

class PassTabFragment : VideoCenterPage() {

    override val tab: VMTab
        get() = VMTab.TAB_PASS

    override fun adapter(): VMAdapter {
        return getAdapter()
    }



    /**
     * Created lazily from mContext on the first getAdapter call; adapter() returns this same
     * instance.
     */
    private val adapterLazy: Lazy<VMPassAdapter> = lazy { VMPassAdapter(mContext) }
    fun getAdapter():VMPassAdapter  {

        return adapterLazy.value
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
        getAdapter().setCallback(PassAdapterListener())

    }

    inner class PassAdapterListener: VMPassAdapter.OnPassActionListener {
        override fun onDelete(video: VideoModel.Video) {

            // If the log call throws, the exception is only printed, so the delete still goes
            // ahead.
            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100472, null, null);
            } catch (e: Exception) {

                e.printStackTrace();
            }

            showConfirm("确认要删除视频吗？", "15天内，可在已删除列表中恢复") {

                trashVideo(videoId = video.vimgId, trash = true, callback = {

                    tabSwitcher.select(VMTab.TAB_TRASH)
                    getAdapter().remove(video)
                    // Refresh only when no item of view type 3 is left
                    val iterator = getAdapter().items().iterator()
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        if (next.getViewType() == 3) {
                            // Leaves only the trashVideo callback lambda, which skips refresh; the
                            // scan stops at the first matching item.
                            return@trashVideo
                        }
                    }
                    refresh()

                })

            }
        }

        override fun onEdit(video: VideoModel.Video) {

            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100471, null, null);
            } catch (e: Exception) {

                e.printStackTrace();
            }

            // The click log above is sent even when this check fails and editing is skipped.
            if (!VideoPermission.check(requireContext(), true)) {
                return
            }

            editVideo(video.vimgId)



        }
        override fun onPreview(video: VideoModel.Video) {

            // Trash state is checked before review state, so a deleted video shows the deletion
            // message whatever its verifyDesc holds.
            if (video.isTmpDelete) {
                mContext.wdToast("已删除的视频暂不支持预览")
            } else if (!video.isVerifyOk) {
                mContext.wdToast("${video.verifyDesc}的视频暂不支持预览")
            } else {

                previewVideo(video.vimgId)

            }

        }
    }

}
