/*
 * A tab of the video manager that lists approved videos, built on VideoManagerTabFragment. One
 * lazily created VMPassAdapter is returned by both getAdapter and getAlertDialog and receives a
 * PassActionListener once the view exists. The delete, download and preview clicks check their
 * conditions and then call the base class's dialog, service-entry and preview helpers. findView
 * keeps a per-fragment cache of looked-up views, and onDestroyView empties it.
 */
package com.fenvolin.jalbelor.video.center

import android.os.Bundle
import android.view.View
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.VideoSpaceManager
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast

/**
 * Description: 已通过视频
 */

class PassVideoFragment : VideoManagerTabFragment() {

    /**
     * Built on first access using mContext as it is at that moment, so the same instance serves
     * the base class and the listener setup.
     */
    private val passAdapterLazy = lazy { VMPassAdapter(mContext) }

    override fun getAdapter(): VMAdapter {
        return getAlertDialog()
    }

    override fun getTab(): VMTab {
        return VMTab.TAB_PASS
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getAlertDialog().setActionListener(PassActionListener())
    }

    inner class PassActionListener : VMPassAdapter.ActionListener {
        override fun onDeleteClick(item: VideoModel.Video) {
            // A failure in the click log is only printed, so the confirmation dialog still
            // appears.
            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100472, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            showConfirmDialog("确认要删除视频吗？", "15天内，可在已删除列表中恢复", DeleteVideoCallback(item))
        }

        override fun onDownloadClick(item: VideoModel.Video) {
            try {
                SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_100471, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The service entry for the video's vimgId opens only when checkSpace returns true.
            if (VideoSpaceManager.checkSpace(requireContext(), true)) {
                openServiceEntry(item.vimgId)
            }
        }

        override fun onPreviewClick(item: VideoModel.Video) {
            // Temporary deletion is checked before verification, so a deleted video gets the
            // deletion toast whatever its verify state.
            if (item.isTmpDelete) {
                mContext.wdToast("已删除的视频暂不支持预览")
            } else if (!item.isVerifyOk) {
                mContext.wdToast("${item.verifyDesc}的视频暂不支持预览")
            } else {
                openPreview(item.vimgId)
            }
        }
    }

    fun getAlertDialog(): VMPassAdapter {
        return passAdapterLazy.value
    }

    private var viewCache4: HashMap<Int, View?>? = null

    override fun findView(resId: Int): View? {
        if (viewCache4 == null)
            viewCache4 = HashMap()

        viewCache4?.let {
            var childView = it[resId]
            // Misses are not cached, so a lookup that found nothing is retried on the next call;
            // when the fragment has no view the result is null.
            if (childView == null) {
                childView = view?.findViewById(resId)
                if (childView != null)
                    it[resId] = childView
            }

            return childView
        }

        return null
    }

    override fun clearViewCache() {
        viewCache4?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing after the view is destroyed keeps a recreated view from receiving views of the
        // old hierarchy.
        clearViewCache()
    }
}
