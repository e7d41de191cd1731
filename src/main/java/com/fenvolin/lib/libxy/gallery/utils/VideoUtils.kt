/*
 * Copies a Uri's content into a video_operate folder in the external cache and reports progress to
 * an optional callback: percentages during the copy, 100 with the copy's path at the end, or -1 on
 * any exception. The stream extension copies chunk by chunk, invoking a suspend hook after each
 * write.
 */
package com.fenvolin.lib.libxy.gallery.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoUtils {

    suspend fun copyToPrivateFolderAsync(context: Context, uri: Uri?, file: File, onProgress: ((Int, String?) -> Unit)? = null): Unit {
        if (uri == null) return
        try {
            withContext(Dispatchers.IO) {
                val privateFoldFile = File(context.externalCacheDir?.absolutePath, "video_operate")
                if (!privateFoldFile.exists()) privateFoldFile.mkdirs()
                // The copy takes the given file's name, and FileOutputStream truncates any earlier
                // copy of that name.
                val privateFile = File(privateFoldFile, file.name)
                if (!privateFile.exists()) privateFile.createNewFile()
                // A null stream from the resolver ends the copy silently, with no callback at all.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(privateFile).use { output ->
                        input.copyToOnProgress(output) {
                            // Progress is reported on the main thread as a percentage of the source file length
                            withContext(Dispatchers.Main) {
                                onProgress?.invoke((it * 100 / file.length()).toInt(), null)
                            }
                            output.flush()
                        }
                        // Unlike the percentages, this final call runs on the IO dispatcher, not
                        // the main thread.
                        onProgress?.invoke(100, privateFile.absolutePath)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onProgress?.invoke(-1, null)
        }
    }

    suspend fun InputStream.copyToOnProgress(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE, onProgress: (suspend (Long) -> Unit)? = null): Long {
        var bytesCopied: Long = 0
        val buffer = ByteArray(bufferSize)
        var bytes = read(buffer)
        while (bytes >= 0) {
            out.write(buffer, 0, bytes)
            bytesCopied += bytes
            onProgress?.invoke(bytesCopied)
            bytes = read(buffer)
        }
        return bytesCopied
    }

}
