/*
 * Abstract base fragment for one tab of a video management screen. It shows a paged two-column
 * grid filled by the "media.getMediaListByStatus" request, and gives subclasses helpers to preview
 * a video, open a service entry page, change a video's status and delete it. A bitmask in
 * VideoTabStore is shared by all tabs and marks tabs whose list is stale: enableTab sets a tab's
 * bits, and when a marked fragment becomes visible, reload clears them and fetches again from page
 * 0. loadPage tags each request with requestSeq, so only the newest response changes the views.
 * VideoTabStore.pendingVideo carries a just-uploaded video's cover path until the waiting tab's
 * list contains that video.
 */
package com.fenvolin.jalbelor.video.center

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.fenvolin.lib.design.widget.dialog.TextAlertDialog
import com.fenvolin.lib.router.KDRouter
import com.fenvolin.lib.router.RouteIntent
import com.fenvolin.lib.router.callback.IRouteResultCallback
import com.fenvolin.jalbelor.base.ui.fragment.BaseFragment
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.video.hack.ErrorHandler
import com.fenvolin.jalbelor.video.preview.VideoPreviewActivity
import com.fenvolin.jalbelor.video.service.VideoContext

abstract class VideoManagerFragment : BaseFragment() {
    protected fun enableTab(tab: VMTab) {
        // Marks the tab stale by setting its bits in the shared mask; the tab reloads the next
        // time it becomes visible.
        VideoTabStore.tabFlags = VideoTabStore.tabFlags or getTabFlag(tab)
    }

    private fun isTabEnabled(tab: VMTab): Boolean {
        val tabFlag = getTabFlag(tab)
        // Every bit of the tab's flag must be set. For the 0xFF fallback, that means all eight low
        // bits.
        return VideoTabStore.tabFlags and tabFlag == tabFlag
    }

    private fun disableTab(tab: VMTab) {
        // Clears only this tab's bits and leaves the other tabs' marks as they are.
        VideoTabStore.tabFlags = VideoTabStore.tabFlags and (getTabFlag(tab).inv())
    }

    /**
     * Indexes 0 to 2 map to VideoTabStore's flags. Any other index gets 0xFF, so enabling or
     * disabling such a tab touches all eight low bits.
     */
    private fun getTabFlag(tab: VMTab) = when (tab.index){
        0 -> VideoTabStore.flag0
        1 -> VideoTabStore.flag1
        2 -> VideoTabStore.flag2
        else -> 0xFF
    }

    /**
     * Refreshes only when the tab turns visible and is marked stale. reload clears the mark, so
     * showing the tab again without a new mark does not refetch.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isTabEnabled(tab)) {
            reload()
        }
    }

    /**
     * Reuses one lazily built dialog. Each call replaces the title, message and positive listener,
     * and the listener runs the action before it dismisses the dialog.
     */
    protected fun showConfirmDialog(title: String, msg: String, action: () -> Unit) {
        dialog.setTitle(title)
        dialog.setMessage(msg)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", DialogInterface.OnClickListener { _, _ ->
            action()
            dialog.dismiss()
        }, false)
        dialog.show()
    }

    protected fun openPreview(vid: String) {
        val intent = Intent(mContext, VideoPreviewActivity::class.java)
        intent.putExtras(Bundle().apply {
            // Sends a copy of vContext with only _vid replaced; the fragment's own vContext stays
            // unchanged.
            putParcelable("vContext", vContext.copy(
                    _vid = vid
            ))
            putInt("video_from_type", 2)
        })
        startActivity(intent)
    }

    /**
     * When the routed page returns RESULT_OK with a JSON "data" string, the result's vid and
     * first_frame become the pending video. The waiting tab is then marked stale and the host
     * activity switches to it. Parse errors and the activity cast all run inside the try, so a
     * failure there is only printed.
     */
    protected fun openServiceEntry(vid: String) {
        KDRouter.activity("VideoServiceEntryPage").putExtras(Bundle().apply {
            putParcelable("vContext", vContext.copy(_vid = vid))
            putInt("_service", 4)
        }).setCallback(object : IRouteResultCallback{
            override fun onResult(intent: RouteIntent?, resultCode: Int, data: Bundle?) {
                // A cancelled result or one without extras leaves the lists untouched.
                if (data == null || resultCode != Activity.RESULT_OK) { return }
                try {
                    val jsonStr = data.getString("data") ?: return
                    val map = JSON.parseObject(jsonStr)
                    val video = VideoModel.Video()
                    video.vimgId =  map.getString("vid")
                    video._coverPath = map.getString("first_frame")
                    VideoTabStore.pendingVideo = video
                    // The mark is set before switching tabs, so the waiting fragment's
                    // setUserVisibleHint finds it set and reloads.
                    enableTab(VMTab.TAB_WAIT)
                    (activity as VideoManagerActivity).toTab(VMTab.TAB_WAIT)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            override fun onException(intent: RouteIntent?, e: Exception?) {}
        }).action(mContext)
    }

    /**
     * Zero-based index of the last page requested. The scroll listener advances it and onFail
     * moves it back.
     */
    private var page: Int = 0

    // True while the latest page request is in flight. requestSeq identifies that request.
    private var loading = false
    private var requestSeq = 0

    protected fun loadPage(pageNo: Int) {
        // Each callback captures this number. If reload runs while a scroll load is pending, the
        // older response no longer matches and is dropped.
        val seq = ++requestSeq
        loading = true
        // onFinished dismisses the dialog whatever the sequence number, so every call hides the
        // dialog it showed.
        showLoadingDialog()
        val params = mapOf(
                "page" to pageNo,
                "pageSize" to pageSize,
                "whichTab" to tab.index
        )
        ApiExecManager.getInstance().asyncThorRequest(
                "media",
                "media.getMediaListByStatus",
                "1.0",
                params,
                object : Callback.DefaultCommonCallback<VideoModel>() {
                    override fun onSuccess(model: VideoModel) {
                        super.onSuccess(model)
                        // Ignores superseded responses and responses that arrive after the
                        // fragment has lost its view or activity.
                        if (seq != requestSeq || isDetached || activity == null || activity!!.isFinishing || view == null) {
                            return
                        }
                        requireView().findViewById<RecyclerView>(R.id.recycler)
                                .visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.layout_error)
                                .visibility = View.GONE
                        // Page 0 rebuilds the list: it clears the adapter, then adds a header item
                        // when yellowContent is present.
                        if (pageNo == 0) {
                            adapter.clear()
                            if (!model.yellowContent.isNullOrEmpty()) {
                                val header = VideoModel.Header()
                                header._desc = model.yellowContent
                                adapter.addItem(header)
                            }
                        }
                        val items = model.videos
                        // An empty first page shows the empty layout, while an empty later page
                        // only adds the end marker.
                        if (items.isNullOrEmpty()) { //没有更多
                            if (pageNo == 0) {
                                requireView().findViewById<LinearLayout>(R.id.layout_empty)
                                        .visibility = View.VISIBLE
                            } else {
                                adapter.showNoMore()
                            }
                            return
                        }
                        requireView().findViewById<LinearLayout>(R.id.layout_empty)
                                .visibility = View.GONE
                        // restore the locally known cover of a freshly uploaded video
                        if (tab === VMTab.TAB_WAIT) {
                            val pendingVideo = VideoTabStore.pendingVideo
                            if (pendingVideo != null) {
                                // Matches by vimgId against the captured pending video. Once a
                                // match is found, the store is cleared so the cover is applied
                                // only once; with no match, the pending video waits for a later
                                // load.
                                items.forEach { video ->
                                    if (video.vimgId == pendingVideo.vimgId) {
                                        video._coverPath = pendingVideo._coverPath
                                        VideoTabStore.pendingVideo = null
                                    }
                                }
                            }
                        }
                        adapter.addItems(items)
                        // A short page means the server has no more. With a pageSize of 20, a page
                        // of 13 items adds the end marker and paging stops.
                        if (items.size < pageSize) {
                            adapter.showNoMore()
                        }
                    }

                    override fun onFail(error: IRequestError?) {
                        super.onFail(error)
                        // The rollback runs before the view check, so the counter stays correct
                        // even when the view is gone. If page 3 fails, page goes back to 2 and the
                        // next scroll asks for 3 again.
                        if (seq == requestSeq && pageNo > 0) {
                            page = pageNo - 1
                        }
                        if (seq != requestSeq || isDetached || activity == null || activity!!.isFinishing || view == null) {
                            return
                        }
                        requireView().findViewById<LinearLayout>(R.id.layout_empty)
                                .visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.layout_error)
                                .visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recycler)
                                .visibility = View.GONE
                        Toast.makeText(mContext, "网络似乎存在问题，请检查后重试", Toast.LENGTH_SHORT).show()
                    }

                    override fun onFinished() {
                        super.onFinished()
                        // Only the newest request clears the flag. An older request finishing must
                        // not let the scroll listener start a new page while the newest one is
                        // still pending.
                        if (seq == requestSeq) {
                            loading = false
                        }
                        dismissLoadingDialog()
                    }
                }
        )
    }

    /**
     * Clears this tab's stale mark and restarts from page 0, which makes loadPage clear the
     * adapter.
     */
    protected fun reload() {
        disableTab(tab)
        page = 0
        loadPage(page)
    }

    /**
     * Sends status 1 or 0. A result of 0 counts as success and runs the action; any other result
     * goes through onFail(null), so it shows the same message as a request error.
     */
    protected fun updateMediaStatus(vid: String, isOn: Boolean, action: (() -> Unit)?) {
        showLoadingDialog()
        val params = mapOf(
                "vimgId" to vid,
                "status" to if (isOn) 1 else 0
        )
        ApiExecManager.getInstance().asyncThorRequest(
                "media",
                "media.updateMediaStatus",
                "1.0",
                params,
                object : Callback.DefaultCommonCallback<Int>() {
                    override fun onSuccess(result: Int) {
                        super.onSuccess(result)
                        if (result == 0) {
                            action?.invoke()
                        } else {
                            onFail(null)
                        }
                    }

                    override fun onFail(error: IRequestError?) {
                        super.onFail(error)
                        ErrorHandler.showError(error, "网络似乎存在问题，请检查后重试")
                    }

                    override fun onFinished() {
                        super.onFinished()
                        dismissLoadingDialog()
                    }
                }
        )
    }

    /**
     * Uses the same result rule as updateMediaStatus: 0 runs the action, anything else shows the
     * error message.
     */
    protected fun deleteVideo(vid: String, action: (() -> Unit)?) {
        showLoadingDialog()
        val params = mapOf(
                "vimgId" to vid
        )
        ApiExecManager.getInstance().asyncThorRequest(
                "media",
                "media.secondUpdateDeleteStatus",
                "1.0",
                params,
                object : Callback.DefaultCommonCallback<Int>() {
                    override fun onSuccess(result: Int) {
                        super.onSuccess(result)
                        if (result == 0) {
                            action?.invoke()
                        } else {
                            onFail(null)
                        }
                    }

                    override fun onFail(error: IRequestError?) {
                        super.onFail(error)
                        ErrorHandler.showError(error, "网络似乎存在问题，请检查后重试")
                    }

                    override fun onFinished() {
                        super.onFinished()
                        dismissLoadingDialog()
                    }
                }
        )
    }

    abstract val tab : VMTab

    abstract val adapter: VMAdapter

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
    }

    /**
     * Built on first use. Its positive button is rebound on each showConfirmDialog call.
     */
    private val dialog by lazy {
        TextAlertDialog.Builder(mContext)
                .setPositiveButton("确认", null)
                .setNegativeButton("取消", null)
                .setCancelable(true)
                .create()
    }

    private val pageSize = 20

    /**
     * Uses the "vContext" argument, or a default VideoContext when the arguments or that key are
     * missing.
     */
    internal val vContext by lazy(LazyThreadSafetyMode.NONE) {
        (arguments?.getParcelable<VideoContext>("vContext") as? VideoContext) ?: VideoContext()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = GridLayoutManager(mContext, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // View types 1 and 2 fill both columns of the grid; every other item takes one
                // column.
                override fun getSpanSize(pos: Int) = when(adapter.getItemViewType(pos)) {
                    1, 2 -> 2
                    else -> 1
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rec: RecyclerView, state: Int) {
                super.onScrollStateChanged(rec, state)
                val lm = rec.layoutManager as GridLayoutManager
                val itemCount = adapter.itemCount
                val lastItemPosition = lm.findLastVisibleItemPosition()
                val childCount = rec.childCount
                // Fires when fewer than 10 items remain after the last visible one. With 40 items
                // and the last visible at 32, 8 remain, so the next page loads. childCount > 0
                // stops this from firing on an empty list, and the check runs only when the scroll
                // state changes.
                if (itemCount - lastItemPosition < 10 && childCount > 0) {
                    // view type 2 marks the end of the list
                    if (!loading && (adapter.items.lastOrNull() == null ||
                            2 != adapter.items.lastOrNull()!!.viewType)) {
                        // The page is advanced before the request, and onFail moves it back if the
                        // request fails.
                        page++
                        loadPage(page)
                    }
                }
            }
        })
        // Tapping the error layout retries from page 0.
        requireView().findViewById<LinearLayout>(R.id.layout_error).setOnClickListener {
            reload()
        }
        // Loads the first page every time the view is created, which also clears any stale mark.
        reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view exists, so the first load of the waiting tab can already match the
        // pending cover.
        loadVideoFromArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_fragment_manager, container, false)
    }

    /**
     * Sets the pending video only when both _vid and _coverPath are non-empty; otherwise any
     * existing pending video is kept.
     */
    private fun loadVideoFromArguments() {
        arguments?.let {
            val vid = it.getString("_vid") ?: ""
            val coverPath = it.getString("_coverPath") ?: ""
            if (vid.isNotEmpty() && coverPath.isNotEmpty()) {
                VideoTabStore.pendingVideo = VideoModel.Video().apply {
                    vimgId = vid
                    _coverPath = coverPath
                }
            }
        }
    }
}
