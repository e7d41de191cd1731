package com.fenvolin.jalbelor.video.download

import android.os.Environment
import com.fenvolin.jalbelor.base.util.MediaStoreUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.File
import java.io.OutputStream

class VideoDownloadActivity {

    /**
     * Saves the file as an mp4 into the Movies directory on the IO dispatcher.
     */
    private fun CoroutineScope.asyncSaveVideoToDCIM(videoFile: File, callback: DownloadCallback?) {
        launch {
            val future = async(Dispatchers.IO) {
                try {
                    MediaStoreUtils.Videos.insert(
                        context,
                        MediaStoreUtils.Videos.VideosMimeType.Mp4,
                        Environment.DIRECTORY_MOVIES,
                        videoFile.name,
                        0,
                        MediaStoreUtils.getVideoTotalTime(videoFile).toInt(),
                        "",
                        "",
                        object : MediaStoreUtils.IWriteCallback {
                            override fun write(os: OutputStream) {
                                // Reads the whole file into memory and writes it in one call to
                                // the stream given by insert.
                                val byteArray = videoFile.readBytes()
                                os.write(byteArray)
                            }
                        }
                    )

                    // Callbacks run on the IO thread, not the caller's.
                    callback?.onSuccess(videoFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure, insert or read, reports onError without the exception.
                    callback?.onError()
                }
            }
        }
    }
}
