/*
 * Resolves folders under _xuanyuan in public external storage and creates them on demand.
 */
package com.fenvolin.lib.libxy.util

import android.os.Environment
import java.io.File

object StorageDirs {
    fun getXuanyuanDir(dir:String = ""): File {
        val saveFile = Environment.getExternalStoragePublicDirectory("_xuanyuan/$dir")
        // The result of mkdirs is ignored, so the returned File may not exist if creation fails.
        if (!saveFile.exists()) {
            saveFile.mkdirs()
        }
        return saveFile
    }
    fun getRecordPartDir(): File {
        // getXuanyuanDir has already tried to create this folder, so this repeats the same check.
        return getXuanyuanDir("_record_part").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }
}
