/*
 * Callback pair that receives video and folder lists when loading finishes or changes.
 */
package com.fenvolin.lib.libxy.gallery

interface GalleryLoaderCallbacks{
    fun onLoadFinished(videos: List<IVideoFolder>)
    fun onLoadChanged(videos: List<IVideoFolder>)
}
