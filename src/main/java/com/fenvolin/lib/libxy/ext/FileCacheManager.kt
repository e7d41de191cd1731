/*
 * Builds the recording cache folders under the app's external cache dir and creates them when
 * missing; getRecordPartFolder is the fixed subfolder _record_part of getSaveRootFolder.
 */
@file:JvmName("FileCacheManager")

package com.fenvolin.lib.libxy.ext

import android.content.Context
import com.fenvolin.lib.libxy.DEFAULT_MEDIA_PACK_FOLDER
import java.io.File

/**
 * 获取录制文件保存根目录
 */
fun getSaveRootFolder(
    context: Context,
    dir: String = ""//根目录下的子目录
): File {
    // When externalCacheDir is null, java.io.File ignores the null parent and yields the relative
    // path _xuanyuan/<dir>; the default empty dir gives _xuanyuan/ itself.
    val saveFile = File(context.externalCacheDir?.absolutePath, "${DEFAULT_MEDIA_PACK_FOLDER}/$dir")
    if (!saveFile.exists()) {
        saveFile.mkdirs()
    }
    return saveFile
}

fun getRecordPartFolder(context: Context): File {
    val saveFile = File("_record_part")
    // Resolves to <externalCache>/_xuanyuan/_record_part.
    val rootFile = getSaveRootFolder(context, saveFile.path)
    if (!rootFile.exists()) {
        rootFile.mkdirs()
    }
    return rootFile
}
