package com.fenvolin.jalbelor.video.center

import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.video.center.model.VideoModel

/**
 * The batch page's confirmed delete: the checked videos of the fragment's tab go (to the trash
 * from the passed tab, for good from the others); VideoDeleteCallback refreshes what it changes.
 */
class VideoDeleteAction(val fragment: VideoManagerTabFragment, val videos: List<VideoModel.Video>) : () -> Unit {
    override fun invoke() {
        fragment.showLoadingDialog()
        ApiExecManager.getInstance().asyncThorRequest("media", "video.deleteVideos", "1.0",
                mapOf("videoIds" to videos.map { it.vimgId }, "whichTab" to fragment.tab.whichTab),
                VideoDeleteCallback(this))
    }
}
