package com.fenvolin.jalbelor.video.hack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.jsoup.Jsoup

internal suspend fun HackVideoEditActivity.loadUrlDirectly(originUrl: String) {
    val content = coroutineScope {
        // Runs on IO. Any failure becomes null, so an empty content means the link could not be
        // resolved.
        async(context = Dispatchers.IO) {
            try {
                Jsoup.connect(originUrl).get()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }.await()?.html() ?: ""
    if (content.isEmpty()) {
        loadingTip("链接地址无效")
    } else {
        requestRealUrl(originUrl, content)
    }
}
