package com.fenvolin.jalbelor.video.center

import com.fenvolin.jalbelor.video.center.model.VideoModel

/**
 * What the manager's tabs share while it is open: the tabs to reload (a bit each) and the video
 * just uploaded or edited, whose local cover the wait tab shows.
 */
object VideoTabStore {
    private var flags = 0
    private var pending: VideoModel.Video? = null

    fun getFlags() = flags

    fun setFlags(flags: Int) {
        this.flags = flags
    }

    fun passFlag() = 0x01

    fun waitFlag() = 0x02

    fun trashFlag() = 0x04

    fun failFlag() = 0x08

    fun pendingVideo() = pending

    fun setPendingVideo(video: VideoModel.Video?) {
        pending = video
    }
}
