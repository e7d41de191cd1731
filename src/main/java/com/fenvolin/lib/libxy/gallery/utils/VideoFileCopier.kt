/*
 * Copies the content behind a Uri into a cache folder on the IO dispatcher and reports through a
 * single callback. copyStream moves the bytes in buffered chunks and calls back after each one,
 * and copyVideoToCache turns that running total into a percentage on the main thread. The callback
 * gets (percent, null) while copying and (100, path) when the copy is done. If an exception
 * escapes, it gets (-1, null) in the caller's own context.
 */
package com.fenvolin.lib.libxy.gallery.utils

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object VideoFileCopier {

    suspend fun copyVideoToCache(
        context: Context,
        uri: Uri?,
        file: File,
        onProgress: ((Int, String?) -> Unit)?
    ) {
        // A null Uri returns at once, with no callback at all.
        if (uri == null) return
        try {
            withContext(Dispatchers.IO) {
                val cacheDir =
                    File(context.externalCacheDir?.absolutePath, "video_operate")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                // Only the name of file is used, and an existing cache file with that name is
                // overwritten.
                val privateFile = File(cacheDir, file.name)
                if (!privateFile.exists()) {
                    privateFile.createNewFile()
                }
                // If the resolver gives no stream, nothing is copied and no callback fires.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(privateFile).use { output ->
                        input.copyStream(output) { bytesCopied ->
                            // Progress is reported relative to the length of the given file
                            withContext(Dispatchers.Main) {
                                onProgress?.invoke(
                                    (bytesCopied * 100 / file.length()).toInt(),
                                    null
                                )
                            }
                            output.flush()
                        }
                        // Completion is reported on Main too: the caller dismisses its dialog and
                        // opens the next page.
                        withContext(Dispatchers.Main) { onProgress?.invoke(100, privateFile.absolutePath) }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onProgress?.invoke(-1, null)
        }
    }

    private suspend fun InputStream.copyStream(
        out: OutputStream,
        bufferSize: Int = 8 * 1024,
        onProgress: (suspend (Long) -> Unit)? = null,
    ): Long {
        var size = 0L
        val buffer = ByteArray(bufferSize)
        var bytes = read(buffer)
        // A read of zero bytes keeps the loop going; only -1 at end of stream stops it.
        while (bytes >= 0) {
            out.write(buffer, 0, bytes)
            size += bytes
            onProgress?.invoke(size)
            bytes = read(buffer)
        }
        return size
    }
}
