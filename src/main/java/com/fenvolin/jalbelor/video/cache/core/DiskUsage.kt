package com.fenvolin.jalbelor.video.cache.core

import java.io.File

/** Keeps the cache within its bounds as files are used. */
interface DiskUsage {
    fun touch(file: File)
}
