/*
 * Holds process-wide SDK state: the Application, plus callbacks and a task factory that the host
 * assigns as mutable fields. init must run before anything reads app, since reading a lateinit
 * property before it is set throws. init also wipes the _xuanyuan storage tree.
 */
package com.fenvolin.lib.libxy

import android.app.Application
import android.content.Context
import com.fenvolin.lib.libxy.b.CompletionCallback
import com.fenvolin.lib.libxy.b.UploadListener
import com.fenvolin.lib.libxy.util.StorageDirs
import java.io.File

object XYSdk {

    private var sdkVersion = 1

    @JvmStatic
    fun init(application: Application) {
        this.app = application
        try {
            // getXuanyuanDir creates the root folder if it is missing, and the next line then
            // removes it along with everything inside it.
            val videoRecord = StorageDirs.getXuanyuanDir()

            // Deletion is best-effort: any exception is printed, and init still returns normally
            // with app already set.
            videoRecord.deleteRecursively()
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only builds the path under the app cache; the folder is not created here.
     */
    fun getVideoCacheDir(context: Context) = File(context.cacheDir, "video_sdk_cache")

    lateinit var app:Application

    var resultCallback:ResultCallback? = null

    var progressCallback:ProgressCallback? = null

    var factory:MediaTaskFactory? = null

    interface ResultCallback {
        fun onResult(result: Map<String, Any>, callback:ErrorCallback)
    }

    interface ErrorCallback {
        fun onError(code: Int, throwable: Throwable)
        fun onComplete()
    }

    interface ProgressCallback {
        fun onProgress(progress: Int)
        fun onFinish()
    }

    interface MediaTaskFactory {
        fun create(context:Context, videoId: String, file: File, callback:UploadListener): CompletionCallback
    }
}
