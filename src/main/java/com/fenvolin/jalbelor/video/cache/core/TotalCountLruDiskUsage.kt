package com.fenvolin.jalbelor.video.cache.core

import java.io.File

/** Keeps at most maxCount files in the file's folder: the least recently used go first. */
class TotalCountLruDiskUsage(private val maxCount: Int) : DiskUsage {
    override fun touch(file: File) {
        file.setLastModified(System.currentTimeMillis())
        val files = file.parentFile?.listFiles()?.sortedByDescending { it.lastModified() } ?: return
        files.drop(maxCount).forEach { it.delete() }
    }
}
