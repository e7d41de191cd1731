package com.fenvolin.lib.libxy.preview.model

import org.json.JSONObject

/**
 * What an upload gave, as the preview hands it on: the server's vid/uid/cover/scope/gif, the
 * duration (whole seconds) and size (bytes) as text, and the local cover, which the receivers
 * read as "first_frame".
 */
class UploadModel {
    var vid: String? = null
    var uid: String? = null
    var duration: String? = null
    var size: String? = null
    var coverUrl: String? = null
    var scope: String? = null
    var coverPath: String? = null
    var gifUrl: String? = null

    fun toJson(): String = JSONObject()
        .put("vid", vid).put("uid", uid).put("duration", duration).put("size", size).put("cover_url", coverUrl)
        .put("scope", scope).put("first_frame", coverPath).put("gifUrl", gifUrl).toString()
}
