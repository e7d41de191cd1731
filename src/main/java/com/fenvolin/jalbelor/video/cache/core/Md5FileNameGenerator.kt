package com.fenvolin.jalbelor.video.cache.core

import com.fenvolin.jalbelor.wdkot.core.wdMD5

/** The MD5 of the address, with the extension of its path when it has one. */
class Md5FileNameGenerator : FileNameGenerator {
    override fun generate(url: String): String {
        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        return if (extension.isEmpty() || extension.length > 4) url.wdMD5() else "${url.wdMD5()}.$extension"
    }
}
