/*
 * Downloads the file named by the intent's "url" extra into the cache directory through
 * FileDownload, then inserts it as an MP4 into the Movies collection via MediaStoreUtils. Progress
 * is shown as a percentage in a bare TextView. The download callback's success handler starts the
 * save, and a second callback reports how the save ended: success sets RESULT_OK and finishes, and
 * an error shows a toast and finishes. The activity is its own coroutine scope, so cancelling it
 * in onDestroy also cancels a save still in progress.
 */
package com.fenvolin.jalbelor.video.download

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fenvolin.jalbelor.base.util.MediaStoreUtils
import com.fenvolin.jalbelor.video.hack.FileDownload
import com.fenvolin.jalbelor.video.hack.FileDownload.DownloadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.File
import java.io.OutputStream

/** Downloads the video at the extra "url" with its progress shown, then saves it into Movies. */
class VideoDownloadActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    private lateinit var progressView: TextView
    private lateinit var fileDownload: FileDownload

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressView = TextView(this)
        setContentView(progressView)
        fileDownload = FileDownload(cacheDir)
        // A missing extra passes an empty string rather than null.
        fileDownload.download(intent.getStringExtra("url") ?: "", object : DownloadCallback {
            // The same downloaded file is passed on to the second callback once the save succeeds.
            override fun onSuccess(file: File) = asyncSaveVideoToDCIM(file, object : DownloadCallback {
                override fun onSuccess(file: File) = runOnUiThread {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                // The save only reports success or error, so progress and cancel do nothing here.
                override fun onProgress(progress: Int, total: Long) {}
                override fun onError(e: Exception) = runOnUiThread { finishWith(e) }
                override fun onCancelled() {}
            })

            override fun onProgress(progress: Int, total: Long) {
                progressView.text = "$progress%"
            }

            override fun onError(e: Exception) = finishWith(e)
            override fun onCancelled() = finish()
        })
    }

    private fun finishWith(e: Exception) {
        Toast.makeText(this, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDestroy() {
        // The download is stopped first, and cancelling the scope then ends any save coroutine
        // that is still running.
        fileDownload.cancel()
        cancel()
        super.onDestroy()
    }

    private fun CoroutineScope.asyncSaveVideoToDCIM(videoFile: File, callback: DownloadCallback?) {
        launch {
            val future = async(Dispatchers.IO) {
                try {
                    MediaStoreUtils.Videos.insert(
                        applicationContext,
                        MediaStoreUtils.Videos.VideosMimeType.Mp4,
                        Environment.DIRECTORY_MOVIES,
                        videoFile.name,
                        0,
                        MediaStoreUtils.getVideoTotalTime(videoFile).toInt(),
                        "",
                        "",
                        object : MediaStoreUtils.IWriteCallback {
                            override fun write(os: OutputStream) {
                                // The whole video is read into one byte array before being written
                                // to the MediaStore stream, so memory use grows with the file
                                // size.
                                val byteArray = videoFile.readBytes()
                                os.write(byteArray)
                            }
                        }
                    )

                    // Reached only after insert returns; an exception from the duration lookup,
                    // the insert or the write goes to onError instead.
                    callback?.onSuccess(videoFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback?.onError(e)
                }
            }
        }
    }
}
