/*
 * Process-wide mutable holder for a current video, a mode integer and four single-bit flag values.
 */
package com.fenvolin.jalbelor.video.center

import com.fenvolin.jalbelor.video.center.model.VideoModel

object VideoSelectionState {

    var flagOne: Int = 0x01
    var flagTwo: Int = 0x02
    var flagFour: Int = 0x04
    var flagEight: Int = 0x08

    var currentVideo: VideoModel.Video? = null

    var mode : Int = 0
}
