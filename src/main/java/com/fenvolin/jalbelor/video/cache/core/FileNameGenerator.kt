package com.fenvolin.jalbelor.video.cache.core

/** The cache file's name for an address. */
interface FileNameGenerator {
    fun generate(url: String): String
}
