/*
 * Writes a bitmap to the given path as a JPEG at quality 75, returning the File, or null if the
 * bitmap is null or writing throws.
 */
package com.fenvolin.lib.libxy.gallery

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * 将内存中的图片数据写入到指定文件
 */
fun saveBitmap(bitmap: Bitmap?, filePath: String): File? {
    return writeJpeg(bitmap, filePath)
}

private fun writeJpeg(bitmap: Bitmap?, filePath: String): File? {
    bitmap ?: return null
    val outFile = File(filePath)
    return try {
        FileOutputStream(outFile).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
            fos.flush()
        }
        outFile
    } catch (ignored: Exception) {
        // Any exception gives null, though a partly written file may remain.
        null
    }
}
