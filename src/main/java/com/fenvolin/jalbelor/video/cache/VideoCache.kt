/*
 * Serves video files from a disk cache keyed by URL and downloads them on a miss. config is built
 * lazily on first use under the external cache directory, with MD5-based names and a
 * TotalCountLruDiskUsage policy. getCacheOrDownload treats an existing mapped file as a hit;
 * otherwise FileDownload writes to that same path. On error or cancel that path is deleted so a
 * later existence check cannot mistake a partial file for a cached one. getCachedFile performs the
 * same lookup without downloading.
 */
package com.fenvolin.jalbelor.video.cache

import com.fenvolin.jalbelor.video.center.FileDownload
import com.fenvolin.jalbelor.video.cache.core.Md5FileNameGenerator
import com.fenvolin.jalbelor.video.cache.core.TotalCountLruDiskUsage
import com.qualator.framework.Framework

import java.io.File
import java.io.IOException

object VideoCache {

    internal val config: CacheConfig by lazy {
        CacheConfig().apply {
            cacheRoot = getVideoCacheDir()
            fileNameGenerator = Md5FileNameGenerator()
            diskUsage = TotalCountLruDiskUsage(10)
        }
    }

    internal fun getVideoCacheDir(): File {
        return File(Framework.appContext().getExternalCacheDir(), "video-cache")
    }

    /**
     * 获取缓存，如果缓存获取失败，则下载新文件
     *
     * @param url 视频资源地址
     */
    fun getCacheOrDownload(
        url: String,
        callback: CacheListener
    ) {
        val file = config.generateCacheFile(url)

        // Existence alone counts as a hit, which is why the error and cancel paths delete the
        // target file.
        if (file.exists()) {
            //已经缓存过，直接回调结果
            callback.onSuccess(file, url)
            // Hits call onSuccess synchronously and skip diskUsage.touch, which runs only after a
            // download.
            return
        }

        //执行下载
        FileDownload.download(url, file,
            object : FileDownload.Callback {
                override fun onError(e: java.lang.Exception) {
                    try {
                        //删除无效文件
                        file.delete()
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                    }
                    // The original exception is replaced by a generic message, so listeners never
                    // see the cause.
                    callback.onError(Exception("网络异常，请稍后重试"))
                }

                override fun onSuccess(file: File) {
                    try {
                        // Registers the new file with the disk-usage policy. An IOException here
                        // is only logged, and success is still reported.
                        config.diskUsage.touch(file)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    callback.onSuccess(file, url)
                }

                // The total size is dropped, and only the progress value reaches the listener.
                override fun inProgress(progress: Int, total: Long) {
                    callback.onProgress(progress)
                }

                override fun onCancel() {
                    try {
                        //删除无效文件
                        file.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    callback.onCancel()
                }
            }
        )
    }

    fun cancel() {
        // No URL is passed, so this call cannot target a particular request.
        FileDownload.cancel()
    }

    /**
     * 获取一个已经下载好的文件，或者null
     */
    fun getCachedFile(url: String): File? {
        // Even a pure lookup may create the cache root directory through generateCacheFile.
        val file = config.generateCacheFile(url)
        return if (file.exists()) file
        else null
    }
}
