/*
 * Base fragment for one tab of the video manager. It pages the tab's videos from the media service
 * into a two-column grid and can let the user check up to maxLimit videos for batch deletion. It
 * also gives subclasses helpers to preview, move into or out of trash, permanently delete and
 * re-upload a video. Page 0 loads when the view is created, when the error layout is tapped, and
 * on resume or visibility if the tab's bit is set in VideoTabStore; scrolling near the end loads
 * later pages. requestSeq and loading together make only the newest request change the list and
 * paging state, while the companion's bit helpers share per-tab reload flags through
 * VideoTabStore.
 */
package com.fenvolin.jalbelor.video.center

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.fenvolin.lib.design.widget.dialog.TextAlertDialog
import com.fenvolin.lib.router.KDRouter
import com.fenvolin.lib.router.RouteIntent
import com.fenvolin.lib.router.callback.IRouteResultCallback
import com.fenvolin.jalbelor.base.ui.fragment.BaseFragment
import com.fenvolin.jalbelor.base.util.LogModule
import com.fenvolin.jalbelor.base.util.SendStatisticsLog
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.VideoSpaceManager
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.video.preview.VideoPreviewActivity
import com.fenvolin.jalbelor.video.service.VideoContext
import com.fenvolin.jalbelor.wdkot.core.wdSmartMessage
import com.fenvolin.jalbelor.wdkot.core.wdToast
import kotlinx.android.synthetic.main.video_fragment_manager.*

abstract class VideoManagerTabFragment : BaseFragment() {

    // Built on first use and reused for every confirmation; showConfirmDialog replaces its title,
    // message and positive button each time, and onDestroy dismisses it.
    private val alertDialog: TextAlertDialog by lazy {
        TextAlertDialog.Builder(mContext)
                .setPositiveButton("确认", null)
                .setNegativeButton("取消", null)
                .setCancelable(true)
                .create()
    }

    // Read from the vContext argument, or a default VideoContext when absent; preview and service
    // entry pass copies of it with vid replaced.
    val videoContext: VideoContext by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<VideoContext>("vContext") ?: VideoContext()
    }

    // When true, loaded videos are marked multi-checkable and the bottom options bar is shown.
    private val checkable: Boolean by lazy {
        arguments?.getBoolean("checkable") ?: false
    }

    // Most videos that may be checked at once; 20 when the argument or the arguments bundle is
    // missing.
    private val maxLimit: Int by lazy {
        arguments?.getInt("maxLimit", 20) ?: 20
    }

    // Chooses the whichTab sent with each page request, the flag bit checked by hasTab and the
    // delete dialog's message.
    abstract val tab: VMTab

    // Called on every access rather than cached here; the grid is bound to the instance returned
    // in onViewCreated, so later calls reach the shown list only if they return that same
    // instance.
    abstract fun adapter(): VMAdapter

    // Last page requested: refresh resets it to 0, the scroll listener increments it before
    // loading, and a failed later page moves it back by one.
    private var currentPage = 0

    // True while the latest page request is in flight. requestSeq identifies that request.
    private var loading = false
    // Incremented by each loadVideos call; callbacks compare their captured seq with it and ignore
    // results from superseded requests.
    private var requestSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any load, so the pending video is stored before the first TAB_WAIT page can
        // match it.
        loadVideoFromArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_fragment_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (checkable) {
            setupBottomOpts()
        }

        val layoutManager = GridLayoutManager(mContext, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(pos: Int): Int {
                // header (1) and footer (2) items span the whole row
                return when (adapter().getItemViewType(pos)) {
                    1, 2 -> 2
                    else -> 1
                }
            }
        }
        // The listener returns whether the check state changed: unchecking always succeeds,
        // checking succeeds only while fewer than maxLimit videos are checked. With maxLimit 20
        // and 20 checked, a new check is refused with a toast and false.
        adapter().setOnCheckListener { item ->
            val current = adapter().items().count { it is VideoModel.Video && it.isChecked }
            val result = item.isChecked || current < maxLimit
            if (result) {
                item.isChecked = !item.isChecked
                updateSelection()
            } else {
                context?.wdToast("最多可批量选择${maxLimit}个视频")
            }
            result
        }
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter()
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                val lm = rv.layoutManager as GridLayoutManager
                val totalCount = adapter().itemCount
                val lastVisiblePosition = lm.findLastVisibleItemPosition()
                val itemCount = rv.childCount
                // Requests more once scrolling changes state with fewer than 10 items after the
                // last visible one; 40 items with position 32 visible gives 8, so the next page
                // loads.
                if (totalCount - lastVisiblePosition < 10 && itemCount > 0) {
                    val lastItem = adapter().items().lastOrNull()
                    // a footer item (view type 2) marks the end of the list
                    if (!loading && (lastItem == null || 2 != lastItem.viewType)) {
                        // The page number rises before the request; onFail moves it back if this
                        // page fails.
                        loadVideos(++currentPage)
                    }
                }
            }
        })

        // Tapping the error layout retries from page 0 and clears this tab's bit.
        layout_error.setOnClickListener {
            refresh()
        }
        // Initial load; because it clears this tab's bit, the following onResume reloads only if
        // something marks the tab again.
        refresh()
    }

    // Fills the bottom bar with a delete button and a check-all toggle; called only when
    // checkable.
    private fun setupBottomOpts() {
        opts.visibility = View.VISIBLE
        opts.reset()

        opts.addButton("删除") { v ->
            SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101232, null, null)

            val videos = collectVideos()
            // Deleting needs at least one checked video; otherwise only a toast appears.
            if (videos.isNullOrEmpty()) {
                context?.wdToast("请选择视频")
            } else {
                confirmDelete(videos)
            }
        }

        opts.setOnCheckAllClickListener { v ->
            SendStatisticsLog.sendClickLog(LogModule.VIDEO, R.string.flurry_101233, null, null)

            val videoCount = adapter().items().count { it is VideoModel.Video }
            val checkedCount = adapter().items().count { it is VideoModel.Video && it.isChecked }
            // Goes ahead while the limit is not reached or all videos fit within it; with 30
            // videos and 20 already checked, the limit toast appears instead.
            if (checkedCount < maxLimit || videoCount <= maxLimit) {
                // Checks at most maxLimit - checkedCount more videos. With maxLimit 20, 5 checked and 30
                // videos, 15 more are checked for 20 in total.
                if (checkedCount < videoCount && checkedCount < maxLimit) {
                    // select all
                    adapter().items().filter { !it.isChecked && it is VideoModel.Video }.take(maxLimit - checkedCount).forEach { it.isChecked = true }
                    opts.findViewById<CheckBox>(R.id.check_all).isChecked = true
                    opts.findViewById<TextView>(R.id.select_count).text = "(${adapter().items().count { it.isChecked }})"
                } else {
                    // toggle all
                    opts.findViewById<CheckBox>(R.id.check_all).isChecked = !opts.findViewById<CheckBox>(R.id.check_all).isChecked
                    adapter().items().forEach { it.isChecked = opts.findViewById<CheckBox>(R.id.check_all).isChecked }
                }
                adapter().notifyDataSetChanged()
            } else {
                context?.wdToast("最多可批量选择${maxLimit}个视频")
            }

            // Runs after both branches and rewrites the select_count text set above in its own
            // format.
            updateSelection()
        }
    }

    // Syncs the check-all box and counter with the adapter; the box is checked only when something
    // is checked and checked items are at least as many as videos.
    private fun updateSelection() {
        // Kotlin synthetics give null here when the fragment has no view, so late callbacks stop
        // before touching widgets.
        if (opts == null) {
            return
        }

        val videoCount = adapter().items().count { it is VideoModel.Video }
        val checkedCount = adapter().items().count { it.isChecked }
        opts.findViewById<CheckBox>(R.id.check_all).apply {
            if (checkedCount == 0) {
                isChecked = false
            } else {
                isChecked = checkedCount >= videoCount
            }
        }
        opts.findViewById<TextView>(R.id.select_count).text = "(已选${checkedCount})"
    }

    // Keeps only Video entries from the adapter's checked items, dropping any other checked item
    // type.
    private fun collectVideos(): List<VideoModel.Video> {
        val videos = mutableListOf<VideoModel.Video>()
        adapter().checkedItems().forEach {
            if (it is VideoModel.Video) {
                videos.add(it)
            }
        }
        return videos
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reloads a tab that becomes visible only if its bit was set, for example by markTab after
        // an upload.
        if (isVisibleToUser && hasTab(tab)) {
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Same bit check as above, so returning to the screen reloads only tabs marked as changed.
        if (hasTab(tab)) {
            refresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        alertDialog.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // When both _vid and _coverPath are non-empty, stores them as the pending video so the
    // TAB_WAIT list can show this local cover once the server lists that vid.
    private fun loadVideoFromArguments() {
        arguments?.apply {
            val vid = getString("_vid") ?: ""
            val coverPath = getString("_coverPath") ?: ""
            if (vid.isNotEmpty() && coverPath.isNotEmpty()) {
                val video = VideoModel.Video()
                video.vimgId = vid
                video._coverPath = coverPath
                VideoTabStore.setPendingVideo(video)
            }
        }
    }

    // clearFlag false keeps this tab's bit set; VideoDeleteCallback reloads that way.
    internal fun refresh(clearFlag: Boolean = true) {
        if (clearFlag) {
            unmarkTab(this@VideoManagerTabFragment.tab)
        }
        currentPage = 0
        loadVideos(currentPage)
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    protected fun loadVideos(pageNo: Int) {
        // Page size: a page with fewer than 20 videos is treated as the last and gets a footer.
        val pageLimit = 20
        // Each call claims a new sequence number; its callbacks act on the list only while it is
        // still the latest.
        val seq = ++requestSeq
        loading = true

        showLoadingDialog()
        ApiExecManager.getInstance().asyncThorRequest("media", "media.getMediaListByStatus", "3.0",
                mapOf("page" to pageNo, "pageSize" to pageLimit, "whichTab" to this@VideoManagerTabFragment.tab.whichTab),
                object : Callback.DefaultCommonCallback<VideoModel>() {
                    override fun onSuccess(result: VideoModel) {
                        super.onSuccess(result)
                        // Ignores superseded responses and ones arriving after the fragment lost
                        // its activity or view, since the synthetic views used below need a live
                        // view.
                        if (seq != requestSeq || isDetached || activity == null || activity!!.isFinishing || view == null) {
                            return
                        }

                        recycler.visibility = View.VISIBLE
                        layout_error.visibility = View.GONE
                        // Page 0 replaces the list, putting a header with yellowContent first only
                        // when that content is non-empty.
                        if (pageNo == 0) {
                            // clear all items for refresh
                            adapter().clear()

                            result.mediaList?.yellowContent?.apply {
                                if (this.isNotEmpty()) {
                                    val header = VideoModel.Header()
                                    header._desc = result.mediaList?.yellowContent
                                    adapter().addItem(header)
                                }
                            }
                        }

                        val videos = result.mediaList?.videos
                        // An empty first page shows the empty layout; an empty later page closes
                        // the list with a footer, which also stops the scroll listener from
                        // loading more.
                        if (videos.isNullOrEmpty()) {
                            if (pageNo == 0) {
                                layout_empty.visibility = View.VISIBLE
                            } else {
                                adapter().addFooter()
                            }
                        } else {
                            layout_empty.visibility = View.GONE

                            result.mediaList?.videos?.forEach {
                                it._isMultiChecked = checkable
                                // find inserted video
                                if (this@VideoManagerTabFragment.tab == VMTab.TAB_WAIT) {
                                    // On TAB_WAIT, a listed video whose vimgId matches the pending
                                    // video takes its local cover path, and the pending video is
                                    // then cleared so the match happens once.
                                    val pendingVideo = VideoTabStore.pendingVideo()
                                    if (pendingVideo != null && it.vimgId == pendingVideo.vimgId) {
                                        it._coverPath = pendingVideo._coverPath
                                        VideoTabStore.setPendingVideo(null)
                                    }
                                }
                            }
                            adapter().addItems(videos)
                            // For example, 12 videos on a page of 20 adds a footer and ends
                            // paging.
                            if (videos.size < pageLimit) {
                                adapter().addFooter()
                            }
                        }
                    }

                    override fun onFail(error: IRequestError?) {
                        super.onFail(error)
                        // A superseded failure changes nothing, not even currentPage.
                        if (seq != requestSeq) {
                            return
                        }
                        if (pageNo > 0) {
                            // Undoes the scroll listener's increment so the same page is requested
                            // again on the next scroll; this happens even when the view is gone.
                            currentPage = pageNo - 1
                        }
                        if (isDetached || activity == null || activity!!.isFinishing || view == null) {
                            return
                        }
                        layout_empty.visibility = View.GONE
                        layout_error.visibility = View.VISIBLE
                        recycler.visibility = View.GONE
                        mContext.wdToast("网络似乎存在问题，请检查后重试")
                    }

                    override fun onFinished() {
                        super.onFinished()
                        // Only the latest request clears loading, so an older request finishing
                        // cannot allow paging while a newer one is still running.
                        if (seq == requestSeq) {
                            loading = false
                        }
                        // The selection bar and loading dialog are updated after every request,
                        // superseded or not.
                        updateSelection()
                        dismissLoadingDialog()
                    }

                })
    }

    // Opens VideoServiceEntryPage for this vid. On an OK result it reads vid and first_frame from
    // the JSON string under data, stores them as the pending video, marks TAB_WAIT and switches
    // the host VideoManagerActivity to that tab. A parse error, or a host that is not
    // VideoManagerActivity, ends in the catch and is only printed.
    protected fun openServiceEntry(vid: String) {
        val bundle = Bundle()
        // serviceType 2: the entry hands the upload back to this callback instead of opening another manager
        bundle.putParcelable("vContext", videoContext.copy(vid = vid, serviceType = 2))
        bundle.putInt("_service", 4)
        KDRouter.activity("VideoServiceEntryPage")
                .putExtras(bundle)
                .setCallback(object : IRouteResultCallback {
                    override fun onResult(intent: RouteIntent?, resultCode: Int, data: Bundle?) {
                        if (data != null && resultCode == Activity.RESULT_OK) {
                            try {
                                val json = data.getString("data") ?: return
                                val jsonObj = JSON.parseObject(json)
                                val video = VideoModel.Video()
                                video.vimgId = jsonObj.getString("vid")
                                video._coverPath = jsonObj.getString("first_frame")
                                VideoTabStore.setPendingVideo(video)
                                // Marking before switching lets TAB_WAIT's visibility or resume
                                // check reload it with the new video.
                                markTab(VMTab.TAB_WAIT)
                                val activity = activity as VideoManagerActivity
                                activity.toTab(VMTab.TAB_WAIT)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onException(intent: RouteIntent?, e: Exception?) {
                    }

                }).action(this@VideoManagerTabFragment.mContext)
    }

    // Starts VideoPreviewActivity directly with a copy of videoContext carrying this vid.
    protected fun openPreview(vid: String) {
        val intent = Intent(mContext, VideoPreviewActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("vContext", videoContext.copy(vid = vid))
        bundle.putInt("video_from_type", 2)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    // action runs only when the result is 0; the loading dialog closes in onFinished whether the
    // request succeeds or fails.
    protected fun updateStatus(vid: String, trash: Boolean, action: (() -> Unit)?) {
        showLoadingDialog()

        // Sends status 1 when trashed and 0 otherwise. A result of 0 means success, and any other
        // value goes to onFail with a null error.
        val status = if (trash) 1 else 0
        ApiExecManager.getInstance().asyncThorRequest("media", "media.updateMediaStatus", "1.0",
                mapOf("vimgId" to vid, "status" to status),
                object : Callback.DefaultCommonCallback<Int>() {
                    override fun onSuccess(result: Int) {
                        super.onSuccess(result)
                        if (result == 0) {
                            action?.invoke()
                        } else {
                            this.onFail(null)
                        }
                    }

                    override fun onFail(error: IRequestError?) {
                        super.onFail(error)
                        error.wdSmartMessage()
                    }

                    override fun onFinished() {
                        super.onFinished()
                        dismissLoadingDialog()
                    }
                })
    }

    // The positive button is replaced on each call so only the latest action runs, and the dialog
    // is dismissed right after that action.
    protected fun showConfirmDialog(title: String, msg: String, action: () -> Unit) {
        this@VideoManagerTabFragment.alertDialog.setTitle(title)
        this@VideoManagerTabFragment.alertDialog.setMessage(msg)
        this@VideoManagerTabFragment.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", DialogInterface.OnClickListener { dialog, which ->
            action.invoke()
            alertDialog.dismiss()
        }, false)
        this@VideoManagerTabFragment.alertDialog.show()
    }

    // Permanently deletes one video; a 0 result refreshes the video space count and then runs
    // action, and any other result goes to onFail with a null error.
    protected fun deleteVideo(vid: String, action: (() -> Unit)?) {
        showLoadingDialog()

        ApiExecManager.getInstance().asyncThorRequest("media", "media.secondUpdateDeleteStatus", "1.0",
                mapOf("vimgId" to vid),
                object : Callback.DefaultCommonCallback<Int>() {
                    override fun onSuccess(result: Int) {
                        super.onSuccess(result)
                        if (result == 0) {
                            VideoSpaceManager.refreshCount()
                            action?.invoke()
                        } else {
                            this.onFail(null)
                        }
                    }

                    override fun onFail(error: IRequestError?) {
                        super.onFail(error)
                        error.wdSmartMessage()
                    }

                    override fun onFinished() {
                        super.onFinished()
                        dismissLoadingDialog()
                    }
                })
    }


    // The message depends on the tab: for TAB_PASS it says the video can be restored within 15
    // days, for others that it cannot be restored. Confirming runs a VideoDeleteAction with the
    // chosen videos.
    private fun confirmDelete(videos: List<VideoModel.Video>) {
        showConfirmDialog("确定删除视频？",
                if (tab == VMTab.TAB_PASS) "15天内，可在已删除列表中恢复" else "视频删除后将无法恢复",
                VideoDeleteAction(this, videos))
    }

    companion object {

        /**
         * Sets this tab's bit in the shared flags, keeping other bits, so that tab reloads the
         * next time it resumes or becomes visible.
         */
        fun markTab(tab: VMTab) {
            val flags = VideoTabStore.getFlags()
            VideoTabStore.setFlags(flags or tabBit(tab))
        }

        /**
         * Any tab not listed maps to 0xff, so hasTab for it needs all eight low bits set and
         * unmarkTab clears all of them.
         */
        private fun tabBit(tab: VMTab) = when (tab) {
            VMTab.TAB_PASS -> VideoTabStore.passFlag()
            VMTab.TAB_WAIT -> VideoTabStore.waitFlag()
            VMTab.TAB_TRASH -> VideoTabStore.trashFlag()
            VMTab.TAB_FAIL -> VideoTabStore.failFlag()
            else -> 0xff
        }

        private fun hasTab(tab: VMTab): Boolean {
            val bit = tabBit(tab)
            // True only when every bit of the mask is set; with a single-bit mask this is a plain
            // bit test.
            return bit == (VideoTabStore.getFlags() and bit)
        }

        private fun unmarkTab(tab: VMTab) {
            val flags = VideoTabStore.getFlags()
            // Clears only this tab's bits, leaving flags for other tabs set.
            VideoTabStore.setFlags(flags and (tabBit(tab).inv()))
        }

    }

}
