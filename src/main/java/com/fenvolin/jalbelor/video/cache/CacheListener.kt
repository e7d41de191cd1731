package com.fenvolin.jalbelor.video.cache

import java.io.File

/**
 * Outcomes of VideoCache.getCacheOrDownload (VideoCacheLoader.load): progress may repeat before one final callback.
 */
interface CacheListener {
    fun onSuccess(file: File, url: String)
    fun onProgress(process: Int)
    fun onCancel()
    fun onError(e: java.lang.Exception)
}
