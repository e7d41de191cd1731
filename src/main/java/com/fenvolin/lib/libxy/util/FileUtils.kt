/*
 * Returns a fixed folder under external cache, plus dir, creating it when missing.
 */
package com.fenvolin.lib.libxy.util

import android.content.Context
import java.io.File

fun Context.getCacheSubDir(dir: String = ""): File {
    val file = File(externalCacheDir?.absolutePath, "_xuanyuan/$dir")
    if (!file.exists()) file.mkdirs()
    return file
}
