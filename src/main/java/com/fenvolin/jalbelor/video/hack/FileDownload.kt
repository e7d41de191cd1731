/*
 * Downloads a URL with OkHttp into a file inside videoDir and reports success, progress, error or
 * cancellation to a DownloadCallback on the main thread. download enqueues the call, and OkHttp's
 * worker thread runs writeBody, which streams the body into a file named from the URL's wdMD5 and
 * posts progress once per 2048-byte chunk. cancel sets the shared cancelled flag and cancels the
 * current call. The copy loop checks that flag between chunks, and both failure paths read it to
 * choose onCancelled over onError.
 */
package com.fenvolin.jalbelor.video.hack

import android.os.Handler
import android.os.Looper
import com.fenvolin.jalbelor.wdkot.core.wdMD5
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * @Description: 文件下载
 */
class FileDownload(private val videoDir: File) {
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Written by cancel and download on the caller's thread and read by the copy loop on OkHttp's
     * thread, so an AtomicBoolean keeps the change visible across them.
     */
    private val cancelled = AtomicBoolean(false)
    private var currentCall: Call? = null

    /**
     * 下载文件
     *
     * @param url      资源的地址
     * @param callback 下载回调
     */
    fun download(url: String, callback: DownloadCallback) {
        val okHttpClient = OkHttpClient()
        val request: Request = Request.Builder().url(url).build()
        // Only one call is tracked, so starting a new download cancels whatever call was running
        // before.
        currentCall?.cancel()
        currentCall = okHttpClient.newCall(request)
        // Cleared after replacing the call so that an earlier cancel() does not mark this new
        // download as cancelled.
        cancelled.set(false)
        currentCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post(object : Runnable {
                    override fun run() {
                        // A cancelled OkHttp call fails with an IOException, so the flag is what
                        // tells a user cancel apart from a network error.
                        if (cancelled.get()) {
                            callback.onCancelled()
                        } else callback.onError(e)
                    }
                })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // Runs on OkHttp's background thread; only the callback invocations are moved
                    // to the main looper.
                    val file = writeBody(url, response, callback)
                    handler.post(object : Runnable {
                        override fun run() {
                            callback.onSuccess(file)
                        }
                    })
                } catch (e: Exception) {
                    // Reached for HTTP failures, a null body, disk errors and the CancelException
                    // thrown from the copy loop.
                    handler.post(object : Runnable {
                        override fun run() {
                            if (cancelled.get()) {
                                callback.onCancelled()
                            } else {
                                callback.onError(e)
                            }
                        }
                    })
                }
            }
        })
    }

    fun cancel() {
        cancelled.set(true)
        currentCall?.cancel()
    }

    /**
     * Thrown by writeBody when cancel() was called during the copy, and reported through
     * onCancelled.
     */
    class CancelException(message: String) : Exception(message)

    private class ProgressNotifier(private val ref: Ref.LongRef,
                                   private val contentLength: Long,
                                   private val download: FileDownload,
                                   private val url: String,
                                   private val body: ResponseBody,
                                   private val buffer: ByteArray,
                                   private val callback: DownloadCallback?) : Runnable {
        override fun run() {
            // Percent is 100 * bytes / contentLength, e.g. 1024 of 4096 gives 25; an unknown
            // length (-1) reports 0.
            callback?.onProgress(if (contentLength > 0) (100 * ref.element / contentLength).toInt() else 0, contentLength)
        }
    }

    /**
     * 写入文件到本地
     *
     * @param response 请求返回的响应
     */
    @Throws(Exception::class)
    private fun writeBody(url: String, response: Response, callback: DownloadCallback?): File {
        // A non-2xx response is closed and surfaces through onError as "HTTP <code>".
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP " + response.code())
        }
        val body = response.body() ?: throw Exception("Body is null")
        val buffer = ByteArray(2048)
        var length: Int
        return body.byteStream().use { inputStream ->
            if (!videoDir.exists()) {
                videoDir.mkdirs()
            }
            // The same URL always maps to the same name, so a file left by an earlier download of
            // it is deleted and rewritten.
            val file = File(videoDir, "download_video_${url.wdMD5()}")
            if (file.exists()) {
                file.delete()
            }
            FileOutputStream(file).use { fileOutputStream ->
            val ref = Ref.LongRef()
            ref.element = 0
            val contentLength = body.contentLength()
            // read returns the number of bytes placed in buffer, or -1 at end of stream, which
            // ends the loop.
            while (inputStream.read(buffer).apply { length = this } != -1) {
                if (cancelled.get()) {
                    throw CancelException("Download Cancel")
                }
                // The notifier reads ref only when it runs on the main thread, so the count it
                // reports can include chunks copied after it was posted.
                handler.post(ProgressNotifier(ref, contentLength, this, url, body, buffer, callback))
                ref.element += length.toLong()
                fileOutputStream.write(buffer, 0, length)
            }
            fileOutputStream.flush()
            }
            file
        }
    }

    /**
     * 下载回调
     */
    interface DownloadCallback {
        /**成功回调*/
        fun onSuccess(file: File)

        /**进度回调*/
        fun onProgress(progress: Int, total: Long)

        /**失败的回调*/
        fun onError(e: Exception)

        /**取消的回调*/
        fun onCancelled()
    }
}
