/*
 * Keeps the Application and the host-supplied hooks in one singleton, and sets up the media
 * toolkit. initialize must run before anything reads app, which is lateinit; dpToPx depends on it.
 */
package com.fenvolin.lib.libxy

import android.app.Application
import android.content.Context
import com.fenvolin.lib.libxy.b.CompletionCallback
import com.fenvolin.lib.libxy.b.UploadListener
import com.fenvolin.lib.libxy.util.getCacheSubDir
import com.jalnelix.android.lib.media.mediakit.MediaKit
import java.io.File

object XYLibrary {
    var handler: EventHandler? = null
    var listener: Listener? = null
        /**
         * Only code inside this object can assign listener; other code can only read it.
         */
        private set
    var factory: Factory? = null
    lateinit var app: Application

    private var version = 1

    @JvmStatic
    fun initialize(application: Application) {

        app = application

        MediaKit.getInstance().init(application) //初始化


        // getCacheSubDir creates the external cache folder, and deleteRecursively then removes it
        // with its contents, so each start begins empty. Failures are only printed, so
        // initialisation still completes.
        try {
            app.baseContext.getCacheSubDir().deleteRecursively()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The folder sits in internal cacheDir, not external cache, and is not created here.
     */
    fun getVideoCacheDir(context: Context) = File(context.cacheDir,"video_sdk_cache")

    interface EventHandler {
        fun onEvent(params: Map<String, Any?>, callback: Callback2)
    }

    interface Listener {
        fun onProgress(progress: Int)
        fun onFinish()
    }

    interface Factory {
        fun create(context: Context, scope: String, file: File, listener: UploadListener): CompletionCallback
    }

    interface Callback2 {
        fun onSuccess()
        fun onError(code: Int, error: Throwable)
    }

}
