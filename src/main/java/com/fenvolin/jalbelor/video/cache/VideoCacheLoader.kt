package com.fenvolin.jalbelor.video.cache

/** The pages' name of the video cache: a cached file, or one downloaded into the cache. */
object VideoCacheLoader {
    fun load(url: String, listener: CacheListener) = VideoCache.getCacheOrDownload(url, listener)
}
