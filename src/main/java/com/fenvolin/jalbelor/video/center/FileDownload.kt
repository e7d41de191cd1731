package com.fenvolin.jalbelor.video.center

import java.io.File
import java.io.IOException

/**
 * One download at a time into the given file, on the link page's download
 * (hack.FileDownload): callbacks on the main thread, cancel stops the current one.
 */
object FileDownload {
    private var current: com.fenvolin.jalbelor.video.hack.FileDownload? = null

    interface Callback {
        fun onError(e: Exception)
        fun onSuccess(file: File)
        fun inProgress(progress: Int, total: Long)
        fun onCancel()
    }

    fun download(url: String, file: File, callback: Callback) {
        current?.cancel()
        val download = com.fenvolin.jalbelor.video.hack.FileDownload(file.parentFile!!)
        current = download
        download.download(url, object : com.fenvolin.jalbelor.video.hack.FileDownload.DownloadCallback {
            override fun onSuccess(file0: File) {
                if (file0.renameTo(file)) callback.onSuccess(file) else callback.onError(IOException("cannot move $file0 to $file"))
            }

            override fun onProgress(progress: Int, total: Long) = callback.inProgress(progress, total)

            override fun onError(e: Exception) = callback.onError(e)

            override fun onCancelled() = callback.onCancel()
        })
    }

    fun cancel() {
        current?.cancel()
    }
}
