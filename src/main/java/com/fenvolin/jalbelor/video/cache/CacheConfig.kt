/*
 * Groups the cache root, naming rule and disk-usage policy. All three lateinit fields must be set
 * before generateCacheFile runs.
 */
package com.fenvolin.jalbelor.video.cache

import com.fenvolin.jalbelor.video.cache.core.DiskUsage
import com.fenvolin.jalbelor.video.cache.core.FileNameGenerator

import java.io.File

/**
 * 缓存配置
 */
class CacheConfig {
    /**
     * 视频缓存根目录
     */
    lateinit var cacheRoot: File

    /**
     * 文件名称生成器
     */
    lateinit var fileNameGenerator: FileNameGenerator

    /**
     * 磁盘管理器
     */
    lateinit var diskUsage: DiskUsage

    /**
     * Maps a URL to a path under the root, creating the root if missing. The file itself is not
     * created.
     */
    fun generateCacheFile(url: String): File {
        val fileName = fileNameGenerator.generate(url)
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs()
        }
        return File(cacheRoot, fileName)
    }
}
