package com.fenvolin.lib.libxy.gallery

/**
 * Hears what VideoLoader found, on the main thread.
 */
interface LoadCallback {
    fun onLoadFinished(videos: List<MediaItem>)
}
