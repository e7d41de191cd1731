package com.fenvolin.jalbelor.video.hack.model

/**
 * The answer of `pbserver/meipai.analyzeType`: 1 a video address, 2 a page that shows its video,
 * 3 a page that needs a browser, else a link that can't be used.
 */
class AnalyzeTypeModel {
    var analyzeType: Int = 0
}
