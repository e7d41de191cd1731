/*
 * Shows a recorded video file in a looping preview and lets the user upload it, returning the
 * upload data to whoever started the activity. loadIntent reads the file path and metadata from
 * the launching intent and wires the buttons; when it fails, the activity finishes with
 * RESULT_CANCELED. startUpload passes the file to VideoUploader and mirrors its progress in an
 * XYProgressView. On success it builds an UploadModel, which goes through XYLibrary.handler when
 * one is set, and finishUpload then returns it as RESULT_OK and broadcasts it locally. A non-null
 * progressView.cancelAction marks an upload whose result is still wanted, and PluginPresenter is
 * told about lifecycle, context, theme and activity-start calls.
 */
package com.fenvolin.lib.libxy.preview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.VIDEO_RECORD_TYPE_EDIT
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.lib.libxy.XYLibrary
import com.fenvolin.lib.libxy.b.CompletionCallback
import com.fenvolin.lib.libxy.b.UploadListener
import com.fenvolin.lib.libxy.b.VideoUploader
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.lib.libxy.preview.model.UploadModel
import com.qualator.framework.bundle.PluginPresenter
import kotlinx.android.synthetic.main.xy_activity_video_preview.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import kotlin.io.copyTo
import kotlin.math.ceil

class XYVideoPreviewActivity : AppCompatActivity() {

    /**
     * Built at construction because attachBaseContext, which runs before onCreate, already calls
     * it.
     */
    private val pluginPresenter: PluginPresenter = PluginPresenter(this)
    /**
     * File length in bytes as a decimal string. It stays null if reading the length throws and is
     * copied into UploadModel.size.
     */
    private var fileSize: String? = null
    private var coverPath: String? = null
    /**
     * Milliseconds from the intent, rounded up to whole seconds only when an upload succeeds.
     */
    private var duration: Long = 0L
    private var fromEditPage: Boolean = false
    /**
     * Falls back to 2 when the intent has no "video_from_type" and decides which branch
     * onBackPressed takes.
     */
    private var videoFromType: Int = 2
    private var videoPath: String = ""

    /**
     * Set by startUpload. onDestroy calls its onComplete, and while it is null that call is
     * skipped.
     */
    private var uploader: CompletionCallback? = null
    private val progressView by lazy { XYProgressView(this) }

    companion object {
        private val TAG: String = XYVideoPreviewActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is notified before super.onCreate, so it acts before the framework's own
        // creation work.
        pluginPresenter.onCreate()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 21) {
            // Lay the content out behind a black status bar
            val decorView = window.decorView
            val option =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }

        // Must come before loadIntent, which reaches video_view and the buttons through the
        // synthetic layout properties.
        setContentView(R.layout.xy_activity_video_preview)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!loadIntent(intent)) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (!loadIntent(intent)) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Returns false when the intent is null, lacks "video_path", or names a missing file, and only
     * the last case shows a toast. videoPath is assigned before the existence check, so it keeps a
     * bad path after a failure.
     */
    private fun loadIntent(intent: Intent?): Boolean {
        intent?.apply {
            videoPath = getStringExtra("video_path") ?: return false
            val file = File(videoPath)
            if (!file.exists()) {
                Toast.makeText(this@XYVideoPreviewActivity, "没有找到视频", Toast.LENGTH_SHORT).show()
                return false
            }
            getIntExtra("resolution", -1)
            videoFromType = getIntExtra("video_from_type", 2)
            duration = getLongExtra("duration", 0L)
            coverPath = getStringExtra("cover_path")
            fromEditPage = getBooleanExtra("from_edit_page", false)
            try {
                // For example, a 1048576-byte file gives "1048576".
                fileSize = file.length().toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            video_view.apply {
                setVideoPath(videoPath)
                // Loop the preview
                setOnCompletionListener {
                    video_view.start()
                }
            }
            // The left button only finishes and sets no result, so the caller keeps the default
            // canceled result.
            if (fromEditPage) {
                button_left.visibility = View.VISIBLE
                button_left.setOnClickListener {
                    finish()
                }
            } else {
                button_left.visibility = View.GONE
            }
            button_right.visibility = View.VISIBLE
            button_right.setOnClickListener(RightButtonClickListener(this@XYVideoPreviewActivity))

            back.setOnClickListener {
                onBackPressed()
            }
        } ?: return false

        return true
    }

    override fun onBackPressed() {
        // With the default type VIDEO_RECORD_TYPE_EDIT, back closes at once and broadcasts a
        // cancel. Other types ask for confirmation first, and confirming finishes without that
        // broadcast.
        if (VIDEO_RECORD_TYPE_EDIT == videoFromType) {
            super.onBackPressed()
            val intent = Intent("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } else {
            AlertDialog.Builder(this)
                .setMessage("确定返回？返回后需要重新拍摄")
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton("确定") { _, _ ->
                    finish()
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * cancelAction has to be set before showProgress, because showProgress returns early while it
     * is null and the first "0%" would not be shown.
     */
    fun startUpload(path: String = videoPath) {
        // While an upload runs, cancelAction is set: the progress view's cancel drops the result
        // and plays the preview again.
        progressView.cancelAction = {
            progressView.cancelAction = null
            video_view.start()
        }
        video_view.pause()
        showProgress("视频上传中", "0%")
        uploader =
            VideoUploader.upload(this, path, XYConfig.scope, object : UploadListener {
                override fun onSuccess(result: JSONObject) {
                    Log.d(TAG, "onComplete $result")
                    // A null cancelAction here means the user cancelled or an error already
                    // cleared it, so the server result is ignored.
                    if (progressView.cancelAction == null) {
                        Log.w(TAG, "onComplete Cancel")
                        return
                    }
                    val data = UploadModel().apply {
                        vid = result.optString("vid")
                        uid = result.optString("uid")
                        // For example, 12345 ms gives 12.345, which ceil rounds up to 13 and
                        // stores as "13".
                        duration = ceil(this@XYVideoPreviewActivity.duration / 1000f).toInt().toString()
                        size = fileSize
                        coverUrl = result.optString("thumbnail")
                        scope = result.optString("scope")
                        coverPath = this@XYVideoPreviewActivity.coverPath
                        gifUrl = result.optString("gifUrl")
                    }

                    uploadModel(data)

                    XYLibrary.listener?.onFinish()
                    // Clearing the action after success makes any later onStatus call a no-op in
                    // showProgress.
                    progressView.cancelAction = null
                }

                override fun onError(code: Int, e: Exception) {
                    // The tip passes dismiss=true with a 1200 ms delay, and XYProgressView.tip
                    // receives both.
                    showTip("上传失败，请重试！", 1200L, true)
                    progressView.cancelAction = null
                    Log.e(TAG, "onFail " + e.message)
                    // The error code is still passed on as progress, and the preview restarts after
                    // a failed upload.
                    XYLibrary.listener?.onProgress(code)
                    video_view?.start()
                }

                override fun onStatus(progress: Int) {
                    showProgress("视频上传中", "$progress%")
                }
            })
    }

    /**
     * Only vid, uid, duration, size, cover_url, gifUrl and scope go into the map, and coverPath is
     * left out. With no handler, finishUpload runs at once. With a handler, it runs only when the
     * handler reports success, and on error a toast shows while the activity stays open.
     */
    private fun uploadModel(data: UploadModel) {
        val map = HashMap<String, Any?>()
        map["vid"] = data.vid
        map["uid"] = data.uid
        map["duration"] = data.duration
        map["size"] = data.size
        map["cover_url"] = data.coverUrl
        map["gifUrl"] = data.gifUrl
        map["scope"] = data.scope
        val handler = XYLibrary.handler
        handler?.onEvent(
            map,
            object : XYLibrary.Callback2 {
                override fun onSuccess() {
                    finishUpload(data)
                }

                override fun onError(errCode: Int, e: Throwable) {
                    Toast.makeText(
                        this@XYVideoPreviewActivity,
                        e.message ?: "",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }) ?: finishUpload(data)
    }

    /**
     * Copies the video under its own name into the app's external DCIM directory and overwrites
     * any existing file there. The callback gets the copied file, or onSaveFailed when the source
     * is missing or the copy throws.
     */
    private fun saveVideoToDCIM(callback: SaveCallback?) {
        val file = File(videoPath)
        if (!file.exists()) {
            callback?.onSaveFailed()
            return
        }

        // MainScope keeps the callbacks on the main thread while the copy itself runs on
        // Dispatchers.IO.
        MainScope().launch {
            val copied = async(Dispatchers.IO) {
                try {
                    val external = baseContext.getExternalFilesDir(Environment.DIRECTORY_DCIM)
                    val path = external?.absolutePath
                    val dest = File(path + File.separator + file.name)
                    // copyTo returns the destination file, and that value becomes the result that
                    // is awaited.
                    file.copyTo(dest, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

            }.await()
            if (copied != null) {
                callback?.onSaved(copied)
            } else {
                callback?.onSaveFailed()
            }
        }
    }

    /**
     * One Intent serves as both the activity result and the local broadcast, and carries the
     * model's JSON under "data".
     */
    private fun finishUpload(data: UploadModel) {
        Toast.makeText(this@XYVideoPreviewActivity, "上传成功", Toast.LENGTH_SHORT).show()
        dismissProgress()
        val result = Intent("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
        result.putExtra("data", data.toJson())
        setResult(RESULT_OK, result)
        LocalBroadcastManager.getInstance(this).sendBroadcast(result)
        finish()
    }

    interface SaveCallback {
        fun onSaved(file: File)
        fun onSaveFailed()
    }

    private fun showTip(tip: String, delay: Long, dismiss: Boolean) {
        // After finish has been called, tips are dropped so the view is not shown on a closing
        // activity.
        if (isFinishing) {
            return
        }
        progressView.tip(tip, delay, dismiss)
    }

    private fun dismissProgress() {
        if (!isFinishing) {
            progressView.dismiss()
        }
    }

    private fun showProgress(tip: String, progress: String) {
        if (isFinishing) {
            return
        }
        // This keeps late progress updates from reopening the view after a cancel, an error or a
        // success.
        if (progressView.cancelAction == null) {
            Log.w(TAG, "loadingProgress Cancel")
            return
        }
        progressView.progress(tip, progress)
    }

    override fun onResume() {
        super.onResume()
        // The preview restarts on every resume, including after the activity first becomes
        // visible.
        video_view?.start()
    }

    override fun onPause() {
        super.onPause()
        video_view?.pause()
        pluginPresenter.onPause()
    }

    override fun onDestroy() {
        // The progress view is dismissed and playback stopped before the pending upload's
        // onComplete call and super.onDestroy.
        dismissProgress()
        video_view?.stopPlayback()
        uploader?.onComplete()
        super.onDestroy()
        pluginPresenter.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        // The framework receives the context returned by the presenter in place of the one the
        // system passed in.
        super.attachBaseContext(pluginPresenter.createContext(newBase))
    }

    override fun setTheme(id: Int) {
        val theme = pluginPresenter.getTheme(id)
        // 0 means the presenter has no replacement theme, so the requested id is applied
        // unchanged.
        if (theme != 0) {
            super.setTheme(theme)
        } else {
            super.setTheme(id)
        }
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // The presenter gets the intent first and then the normal launch proceeds. The overload
        // below does the same with options.
        pluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        pluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, options)
    }
}
