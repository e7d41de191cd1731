package com.fenvolin.lib.libxy.gallery

/**
 * One row of the gallery's lists: a video (type 1) or a folder of videos (type 2); the adapters
 * take the type as the row's view type.
 */
interface MediaItem {
    val mediaType: Int

    val itemType: Int
        get() = mediaType
}
