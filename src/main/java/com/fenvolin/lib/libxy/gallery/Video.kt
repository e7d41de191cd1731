/*
 * Holds one gallery video's metadata as mutable fields, with identity set by id and path.
 */
package com.fenvolin.lib.libxy.gallery

import android.net.Uri

class Video : IVideoFolder {

    override val type: Int = IVideoFolder.TYPE_VIDEO

    var uri: Uri? = null
    var id: String = ""
    var path: String = ""
    var thumbPath: String = ""
    var dateAdded: Long = 0
    var dateModified: Long = 0
    var dateTaken: Long = 0
    var duration: Long = 0
    var mimeType: String = ""
    var width: Int = 0
    var height: Int = 0
    var bucketId: String = ""
    var bucketName: String = ""
    var lat: String = ""
    var lng: String = ""

    /**
     * Equal only when both path and id match; dates, size and all other fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other is Video && this.path == other.path  && this.id == other.id
    }

    /**
     * Hashes the same two fields that equals compares, so equal videos share a hash code.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + path.hashCode()
        return result
    }


}
