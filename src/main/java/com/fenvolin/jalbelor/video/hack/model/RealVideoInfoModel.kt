package com.fenvolin.jalbelor.video.hack.model

/** The answer of `pbserver/meipai.info`: the address of the video found in the page. */
class RealVideoInfoModel {
    var url: String? = null
}
