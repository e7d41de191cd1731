package com.fenvolin.jalbelor.video.cache

import java.io.File

/**
 * Outcomes of VideoCache.getCacheOrDownload: progress may repeat before one final callback.
 */
interface CacheListener {
    fun onAvailable(file: File, url: String)
    fun onProgress(process: Int)
    fun onCancel()
    fun onFail(e: java.lang.Exception)
}
