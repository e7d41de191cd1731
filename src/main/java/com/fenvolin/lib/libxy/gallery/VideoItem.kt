/*
 * Holds one video's media-store fields as mutable properties that default to empty or zero, so an
 * item is created first and filled in afterwards. Equality and hashing use only id and path.
 */
package com.fenvolin.lib.libxy.gallery

import android.net.Uri

class VideoItem : MediaItem {
    var id: String = ""
    var path: String = ""
    var mimeType: String = ""
    var label: String = ""
    var duration: Long = 0
    var bucketId: String = ""
    var bucketName: String = ""
    var dateTaken: Long = 0
    var dateAdded: Long = 0
    var dateModified: Long = 0
    var latitude: String = ""
    var longitude: String = ""
    var width: Int = 0
    var height: Int = 0
    var contentUri: Uri? = null

    /**
     * Fixed at 1 for every VideoItem.
     */
    override val mediaType: Int = 1

    override fun equals(other: Any?): Boolean =
        other is VideoItem && path == other.path && id == other.id

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + path.hashCode()
        return result
    }
}
