/*
 * Acts as an invisible launcher that reads a service code and a VideoContext from its intent,
 * checks storage permissions and opens one of four video pages: gallery, recorder, parse editor,
 * or the editor for an already uploaded video. For the editor path it first asks the upload
 * service for the video URL, then downloads it through the cache loader while a popup shows
 * percent and offers cancel. After launching a page it stays alive and listens for the library's
 * local upload or cancel broadcasts, then reports a result to its caller or opens the video
 * manager, and finishes. The receiver, popup and cache download are released in onDestroy.
 */
package com.fenvolin.jalbelor.video

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenvolin.lib.libxy.XYVideoConfig
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.lib.libxy.gallery.XYGalleryActivity
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity
import com.fenvolin.lib.libxy.vd.record.VideoRecordActivity
import com.fenvolin.jalbelor.R
import com.fenvolin.jalbelor.base.ui.activity.BaseCompatActivity
import com.fenvolin.jalbelor.video.cache.CacheListener
import com.fenvolin.jalbelor.video.cache.VideoCache
import com.fenvolin.jalbelor.video.cache.VideoCacheLoader
import com.fenvolin.jalbelor.video.center.VideoManagerActivity
import com.fenvolin.jalbelor.video.hack.HackVideoEditActivity
import com.fenvolin.jalbelor.video.service.VideoContext
import com.fenvolin.jalbelor.wdkot.core.wdToast
import com.jalnelix.android.lib.protocol.upload.UploadException
import com.jalnelix.android.lib.protocol.upload.UploadResult
import com.jalnelix.android.lib.protocol.upload.WDUpload
import com.jalnelix.android.lib.protocol.upload.WDUploadQueryCallback
import org.json.JSONObject
import java.io.File

class VideoServiceEntry : BaseCompatActivity() {

    private val TAG = VideoServiceEntry::class.java.simpleName

    /**
     * Lazy so the same instance is registered in onCreate and unregistered in onDestroy.
     */
    private val receiver by lazy {
        UploadVideoBroadcastReceiver()
    }

    /**
     * getInt returns 0 when the key is absent, so this is null only when the intent has no extras;
     * both 0 and null fall to the cancelling branch in onCreate.
     */
    private val service by lazy {
        intent.extras?.getInt("_service")
    }

    private val pop by lazy {
        XYProgressView(this)
    }

    /**
     * Falls back to a default VideoContext when the extra is missing or is not a VideoContext, so
     * later reads of materialDir, vid and serviceType always have a context to read from.
     */
    private val vContext by lazy(LazyThreadSafetyMode.NONE) {
        intent.extras?.getParcelable<Parcelable>("vContext") as? VideoContext ?: VideoContext()
    }

    /**
     * Handles the two library broadcasts; each one sets an outcome and finishes this activity.
     */
    inner class UploadVideoBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST" -> {
                    // Service type 2 returns the broadcast intent, with its extras, to the caller
                    // as the OK result; any other type opens the video manager instead.
                    if (vContext.serviceType == 2) {
                        setSupportCallbackResult(Activity.RESULT_OK, intent)
                    } else {
                        openVideoManager(intent)
                    }
                    finish()
                }
                "com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST" -> {
                    setSupportCallbackResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }

        /**
         * A missing data extra or bad JSON throws and is swallowed by the catch, and optString
         * gives an empty string for absent keys, so the manager opens only when both vid and
         * first_frame are non-empty. Example: {"vid":"a"} opens nothing.
         */
        private fun openVideoManager(intent: Intent) {
            val stringExtra = intent.getStringExtra("data")
            try {
                val jsonObject = JSONObject(stringExtra)
                val oid = jsonObject.optString("vid")
                val coverPath = jsonObject.optString("first_frame")
                if (oid.isNotEmpty() && coverPath.isNotEmpty()) {
                    val startIntent = Intent(this@VideoServiceEntry, VideoManagerActivity::class.java)
                    startIntent.putExtra("whichTab", 0)
                    startIntent.putExtra("_vid", oid)
                    startIntent.putExtra("_coverPath", coverPath)
                    this@VideoServiceEntry.startActivity(startIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 透明状态栏
        if (Build.VERSION.SDK_INT >= 21) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        // The activity shows no UI of its own; an empty FrameLayout is its content.
        setContentView(FrameLayout(this))

        // checkPermission has only issued the request at this point, and the activity cancels and
        // finishes without waiting for the answer.
        if (!checkPermission()) {
            setSupportCallbackResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // Example: service 4 starts the download flow; service 0 or a missing extra cancels and
        // returns before the receiver is registered.
        when (service) {
            1 -> {
                startGallerySelectPage()
            }
            2 -> {
                startRecordPage()
            }
            3 -> {
                startParsePage()
            }
            4 -> {
                startEditPage()
            }
            else -> {
                setSupportCallbackResult(Activity.RESULT_CANCELED)
                finish()
                return
            }
        }

        // Only the paths that started a page reach this registration; every earlier return skips
        // it.
        val filter = IntentFilter()
        filter.addAction("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")//上传状态
        filter.addAction("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST")//取消
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    private fun startRecordPage() {
        // Each start method sets the library's shared material directory before launching, so the
        // launched page uses the caller's directory.
        XYVideoConfig.materialDir = vContext.materialDir
        startActivity(Intent(this, VideoRecordActivity::class.java))
    }

    private fun startGallerySelectPage() {
        // 视频选择模块
        XYVideoConfig.materialDir = vContext.materialDir
        startActivity(Intent(this, XYGalleryActivity::class.java))
    }

    private fun startParsePage() {
        XYVideoConfig.materialDir = vContext.materialDir
        // Only the parse page receives the whole VideoContext; the others get nothing beyond the
        // shared material directory.
        val intent = Intent(this, HackVideoEditActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("vContext", vContext)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun startEditPage() {
        // The editor opens only after the file is on disk, receiving the cached file's absolute
        // path with the import flag false.
        loadPassedVideoByVid(vContext.vid) {
            val intent = Intent(this, VideoEditorActivity::class.java)
            intent.putExtra("key_video_editor_import", false)
            intent.putExtra("key_video_editor_path", it.absolutePath)
            startActivity(intent)
        }
    }

    /**
     * Queries the upload service for the video URL and hands it to processCacheVideo. A null vid
     * does nothing, leaving no popup and no page; a null URL or a query error closes the popup,
     * toasts and finishes.
     */
    private fun loadPassedVideoByVid(vid: String?, onLoaded: (File) -> Unit) {
        vid?.let {
            pop.tip("正在加载...", dismiss = false)
            WDUpload.getInstance().queryVideoAsync(this, vContext.materialDir, vid, object : WDUploadQueryCallback {
                override fun onSuccess(uploadResult: UploadResult) {
                    uploadResult.videoUrl?.let {
                        processCacheVideo(it) { onLoaded(it) }
                    } ?: run {
                        dismissLoading()
                        wdToast("下载失败")
                        finish()
                    }
                }

                override fun onError(uploadException: UploadException) {
                    dismissLoading()
                    wdToast("下载失败")
                    finish()
                }

                override fun onFinish() {

                }
            })
        }
    }

    private fun processCacheVideo(videoUrl: String, onLoaded: (File) -> Unit) {
        // Arming cancelAction lets the popup offer cancel; the action clears itself first, so
        // later progress ticks are ignored by loadingProgress and a second cancel does nothing.
        pop.cancelAction = {
            pop.cancelAction = null
            VideoCache.cancel()
            Unit
        }
        VideoCacheLoader.load(videoUrl, object : CacheListener {

            override fun onCancel() {
                // The isFinishing checks drop callbacks that arrive after the activity has begun
                // closing.
                if (isFinishing) return
                wdToast("已取消")
                finish()
            }

            override fun onProgress(progress: Int) {
                if (isFinishing) return
                // Example: progress 42 shows "42%" under the loading tip.
                loadingProgress("正在加载...", "${progress}%")
            }

            override fun onSuccess(file: File, url: String) {
                if (isFinishing) return
                dismissLoading()
                onLoaded(file)
            }

            override fun onError(e: Exception) {
                dismissLoading()
                wdToast("下载失败")
                finish()
            }

        })
    }

    private fun loadingProgress(tip: String, progress: String) {
        if (isFinishing) return
        // A null cancelAction means the user has cancelled, so the popup is no longer updated.
        pop.cancelAction ?: return
        pop.progress(tip, progress)
    }

    private fun dismissLoading() {
        if (isFinishing) return
        pop.dismiss()
    }

    /**
     * Below API 23 this returns true; otherwise it requests whichever of read and write storage
     * are missing, with request code 1001, and returns false.
     */
    private fun checkPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val lackedPermission = arrayListOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).filter {
                ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }

            if (lackedPermission.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, lackedPermission.toTypedArray(), 1001)
                return false
            }
        }
        return true
    }

    /**
     * Also calls VideoCache.cancel for any download that may still be running.
     */
    override fun onDestroy() {
        super.onDestroy()
        pop.dismiss()
        VideoCache.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    /**
     * Every finish, including those from broadcasts and errors, plays the fade animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onBackPressed() {
        // Sets the cancelled result before the default back handling finishes the activity.
        setSupportCallbackResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

}
