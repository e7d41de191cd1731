package com.fenvolin.jalbelor.video.hack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.jsoup.a_2

internal suspend fun HackVideoEditActivity.loadUrlDirectly(originUrl: String) {
    val realUrl = coroutineScope {
        // Runs on IO. Any failure becomes null, so an empty realUrl means the link could not be
        // resolved.
        async(context = Dispatchers.IO) {
            try {
                a_2.a(originUrl).a()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }.await()?.B() ?: ""
    if (realUrl.isEmpty()) {
        loadingTip("链接地址无效")
    } else {
        requestRealUrl(originUrl, realUrl)
    }
}
