/*
 * Implements XYLibrary.Factory by handing the video to the "fileUpload_service" obtained from
 * Framework and relaying the outcome to the UploadListener. GIF settings and the video's width and
 * height are sent only when XYConfig.genGif is 1. On success the service's string is parsed into a
 * JSONObject for the listener; on error the code and message are folded into a
 * VideoInitRuntimeException. create returns VideoInitTaskCompletion at once, so the upload's
 * result reaches the caller only through the listener.
 */
package com.fenvolin.jalbelor.video.init

import android.content.Context
import android.util.Log
import com.fenvolin.android.kdnetworkadapter.IUploadCallback
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.lib.libxy.XYLibrary
import com.fenvolin.lib.libxy.b.CompletionCallback
import com.fenvolin.lib.libxy.b.UploadListener
import com.fenvolin.lib.libxy.util.VideoMetadata
import com.fenvolin.jalbelor.network.api.IFileUploadService
import com.qualator.framework.Framework
import org.json.JSONObject
import java.io.File

class VideoUploadFactory : XYLibrary.Factory {
    override fun create(context: Context, scope: String, videoFile: File, uploadListener: UploadListener): CompletionCallback {

        val params = mutableMapOf<String, String?>()

        // The metadata is read even when genGif is not 1 and its sizes go unused.
        val metadata = VideoMetadata(videoFile.absolutePath)

        // At any genGif other than 1, params stays empty.
        if (XYConfig.genGif == 1) {
            // The "start" key differs from its XYConfig field name (gifStart); keep each pair as written
            // when editing.
            params["gifFps"] = XYConfig.gifFps.toString()
            params["start"] = XYConfig.gifStart.toString()
            params["gifDuration"] = XYConfig.gifDuration.toString()
            params["gifWidth"] = XYConfig.gifWidth.toString()

            params["videoWidth"] = metadata.width.toString() // 视频宽度
            params["videoHeight"] = metadata.height.toString() // 视频高度

            Log.d("uploadRequestDelegate", "params: ${params.entries.joinToString(", ") { "${it.key} = ${it.value}" }}")
        }

        (Framework.service("fileUpload_service") as IFileUploadService).uploadVideo(context,
                scope,
                videoFile,
                params,
                object : IUploadCallback.IUploadVideoCallback {
            override fun onSuccess(result: String) {
                // The service answers the server's JSON: {vid, url, thumbnail, uid, scope, verifyState}.
                uploadListener.onSuccess(JSONObject(result))
            }

            override fun onError(code: String?, message: String?) {
                // A null or non-numeric code becomes -1. For example, code "413" with message "too
                // large" gives 413 and "too large(413)", while a null message prints as "null".
                uploadListener.onError(code?.toIntOrNull() ?: -1, VideoInitRuntimeException("$message($code)"))
            }
        })

        return VideoInitTaskCompletion
    }
}
