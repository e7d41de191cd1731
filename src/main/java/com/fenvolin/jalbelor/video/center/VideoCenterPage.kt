package com.fenvolin.jalbelor.video.center

/** The manager's pager names its wait and trash pages so. */
typealias VideoWaitFragment = WaitTabFragment
typealias VideoTrashFragment = TrashTabFragment

/**
 * A manager tab under the names its pages (Pass/Wait/Fail/TrashTabFragment) and DeleteVideosTask
 * call: the list and its actions are VideoManagerTabFragment's.
 */
abstract class VideoCenterPage : VideoManagerTabFragment() {

    val currentTab: VMTab
        get() = tab

    /** Marks another tab of the manager, so that it reloads, and shows it (none in the batch page). */
    val tabSwitcher = TabSwitcher()

    inner class TabSwitcher {
        fun select(tab: VMTab) {
            markTab(tab)
            (activity as? VideoManagerActivity)?.toTab(tab)
        }
    }

    fun showConfirm(title: String, msg: String, action: () -> Unit) = showConfirmDialog(title, msg, action)

    /** Moves the video to the trash (trash) or back from it. */
    fun trashVideo(videoId: String, trash: Boolean, callback: () -> Unit) = updateStatus(videoId, trash, callback)

    /** Deletes the video for good. */
    fun removeVideo(videoId: String, callback: () -> Unit) = deleteVideo(videoId, callback)

    fun editVideo(videoId: String) = openServiceEntry(videoId)

    fun previewVideo(videoId: String) = openPreview(videoId)

    fun setLoading(loading: Boolean) {
        if (loading) showLoadingDialog() else dismissLoadingDialog()
    }
}
