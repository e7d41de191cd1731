/*
 * Resolves a video from the launch extras, caches it to a local file through VideoCacheLoader and
 * hands that file to a subclass for playback. vContext reads the source once from the intent.
 * onCreate checks that input, runs the subclass init and checks storage permission. It then either
 * asks WDUpload for the url of a vid or goes straight to caching. One XYProgressView shows the
 * tips and progress, and its cancelAction also acts as the flag that lets progress be drawn, so
 * each error or cancel path clears it. downloadVideo reuses the same query-and-cache path for
 * saving but leaves the activity open on failure.
 */
package com.fenvolin.jalbelor.video.preview

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.jalbelor.base.ui.activity.BaseCompatActivity
import com.fenvolin.jalbelor.video.cache.CacheListener
import com.fenvolin.jalbelor.video.cache.VideoCacheLoader
import com.fenvolin.jalbelor.video.center.FileDownload
import com.fenvolin.jalbelor.video.service.VideoContext
import com.fenvolin.jalbelor.wdkot.core.wdToast
import com.jalnelix.android.lib.protocol.upload.UploadException
import com.jalnelix.android.lib.protocol.upload.UploadResult
import com.jalnelix.android.lib.protocol.upload.WDUpload
import com.jalnelix.android.lib.protocol.upload.WDUploadQueryCallback
import java.io.File
import kotlin.LazyThreadSafetyMode

/**
 * Desc:视频缓存码播放页, 适用于播放器播放视频前需要提前将视频缓存到本地的播放页面,
 *       该页面会自动从vid或者视频url中解析实际下载的地址.
 */
abstract class BaseVideoCacheActivity : BaseCompatActivity() {

    enum class PlayMode {
        MODE_REMOTE,
        MODE_CACHE
    }

    /**
     * Built on first access from the extras: a parcelled VideoContext, or a new one, gets vid and
     * url from separate extras only where they are empty, so parcel values win. Scope is always
     * replaced by the extra or XYConfig.defaultScope. The extra can turn saveVideo on but never
     * off. NONE means the first access is not synchronized.
     */
    internal val vContext by lazy(LazyThreadSafetyMode.NONE) {
        var parcelable = intent.extras?.getParcelable<VideoContext>("vContext") ?: VideoContext()
        if (parcelable.vid.isNullOrEmpty()) {
            parcelable.vid = intent.extras?.getString("video_vid") ?: ""
        }
        if (parcelable.videoUrl.isNullOrEmpty()) {
            parcelable.videoUrl = intent.extras?.getString("video_url") ?: ""
        }

        parcelable.scope = intent.extras?.getString("scope") ?: XYConfig.defaultScope
        if (!parcelable.saveVideo) {
            parcelable.saveVideo = intent.extras?.getBoolean("saveVideo", false) ?: false
        }
        parcelable
    }

    /**
     * Created on first use and tied to this activity. Its cancelAction is read by loadingProgress
     * as a gate.
     */
    private val pop: XYProgressView by lazy {
        XYProgressView(this)
    }

    /**
     * 设置播放模式 [PlayMode]
     */
    protected abstract fun playModeType(): PlayMode

    /**
     * Called from onCreate only after at least one of vid or url is present, and before the
     * permission check and any loading starts.
     */
    protected abstract fun init()

    /**
     * Reached only through processCacheVideo, after the loading dialog is dismissed, and skipped
     * while the activity is finishing.
     */
    abstract fun onVideoPrepared(file: File, url: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        //全屏无actionbar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window feature must be requested before any content is added, so it runs ahead of
        // super.onCreate; requesting it after the content is set throws.
        super.onCreate(savedInstanceState)

        // Lays content under a transparent status bar; statusBarColor exists only from Lollipop,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.statusBarColor = android.graphics.Color.TRANSPARENT
        }

        val vid = vContext.vid
        val passedVideoUrl = vContext.videoUrl

        // Without a vid or a url there is nothing to load, so the activity closes before init
        // runs.
        if (vid.isNullOrEmpty() && passedVideoUrl.isNullOrEmpty()) {
            finish()
            return
        }

        init()

        // When a permission is missing, loading is deferred to onRequestPermissionsResult.
        if (checkPermission()) {
            if (!vid.isNullOrEmpty()) {
                loadPassedVideoByVid(vid)
            } else if (!passedVideoUrl.isNullOrEmpty()) {
                processCacheVideo(passedVideoUrl)
            } else {
                finish()
            }
        }
    }

    /**
     * 根据传递进来的视频Vid加载预览对应的视频
     */
    private fun loadPassedVideoByVid(vid: String?) {
        vid ?: return
        val passedVideoUrl = vContext.videoUrl
        //如果传递了videoUrl优先加载videoUrl的资源
        if (!passedVideoUrl.isNullOrEmpty()) {
            processCacheVideo(passedVideoUrl)
            return
        }
        // The tip stays until dismissed. Installing cancelAction here is what allows
        // loadingProgress to draw progress later; the action clears itself before cancelling the
        // download and finishing.
        pop.tip("正在加载...", dismiss = false)
        pop.cancelAction = {
            pop.cancelAction = null
            FileDownload.cancel()
            finish()
        }

        queryVideoUrlByVid { videoUrl ->
            processCacheVideo(videoUrl)
        }
    }

    /**
     * 根据视频id从服务器查询对应的视频信息
     * @param finishOnError 是否出现异常退出界面
     * @param callback 查询成功后对应的回调
     */
    private fun queryVideoUrlByVid(
        finishOnError: Boolean = true,
        callback: ((videoUrl: String) -> Unit)? = null
    ) {
        val knownUrl = vContext.videoUrl
        // With only a url known, the callback runs at once and no query is made.
        if (vContext.vid.isNullOrEmpty() && !knownUrl.isNullOrEmpty()) {
            callback?.invoke(knownUrl)
            return
        }
        vContext.vid?.let {
            WDUpload.getInstance()
                .queryVideoAsync(this, vContext.scope, it, object : WDUploadQueryCallback {
                    override fun onSuccess(result: UploadResult) {
                        // A result without a videoUrl invokes nothing. A found url is stored in
                        // vContext so later calls reuse it.
                        result.videoUrl?.let { videoUrl ->
                            vContext.videoUrl = videoUrl
                            callback?.invoke(videoUrl)
                        }
                    }

                    override fun onError(e: UploadException) {
                        // Clearing cancelAction stops loadingProgress from drawing further
                        // updates.
                        pop.cancelAction = null
                        loadingTip("网络异常，请稍后重试")
                        if (finishOnError) {
                            finish()
                        }
                    }

                    override fun onFinish() {

                    }
                })
        }
    }

    /**
     * 处理视频缓存任务
     * @param videoUrl 视频地址
     */
    protected fun processCacheVideo(videoUrl: String) {
        VideoCacheLoader.load(videoUrl, object : CacheListener {
            override fun onCancel() {
                pop.cancelAction = null
                wdToast("已取消")
                finish()
            }

            override fun onProgress(progress: Int) {
                // Each callback checks isFinishing because loading can report after the activity
                // has begun closing.
                if (isFinishing) {
                    return
                }
                loadingProgress("正在加载...", "$progress%")
            }

            override fun onSuccess(file: File, url: String) {
                if (isFinishing) {
                    return
                }
                dismissLoading()
                onVideoPrepared(file, url)
            }

            override fun onError(e: Exception) {
                pop.cancelAction = null
                // A delay of 0 is passed because finish follows immediately.
                loadingTip("网络异常，请稍后重试", 0)
                finish()
            }
        })
    }

    /**
     * 检测并下载视频
     * @param callback 完成之后的回调
     */
    protected fun downloadVideo(callback: ((videoFile: File) -> Unit)? = null) {
        // finishOnError is false, and the cancel and error handlers below do not call finish, so a
        // failed save leaves playback open.
        queryVideoUrlByVid(finishOnError = false) { videoUrl ->
            VideoCacheLoader.load(videoUrl, object : CacheListener {
                override fun onCancel() {
                    pop.cancelAction = null
                    wdToast("已取消")
                }

                override fun onProgress(progress: Int) {
                    if (isFinishing) {
                        return
                    }
                    // Shows the saving text in place of the loading text used by
                    // processCacheVideo.
                    loadingProgress("保存中...", "$progress%")
                }

                override fun onSuccess(file: File, url: String) {
                    if (isFinishing) {
                        return
                    }
                    dismissLoading()
                    callback?.invoke(file)
                }

                override fun onError(e: Exception) {
                    pop.cancelAction = null
                    loadingTip("网络异常，请稍后重试")
                }
            })
        }
    }

    /**
     * 设置进度对话框
     * @param tip 提示文案
     * @param progress 进度文本
     */
    private fun loadingProgress(tip: String, progress: String) {
        if (isFinishing) {
            return
        }
        // Progress is drawn only while a cancel action is installed. A url-only launch never
        // installs one, so its progress stays hidden.
        if (pop.cancelAction == null) {
            return
        }
        pop.progress(tip, progress)
    }

    /**
     * 设置提示对话框
     * @param tip 提示文案
     * @param delayDismissTime 延迟关闭时间
     * @param needDismiss 是否需要消失
     */
    private fun loadingTip(tip: String, delayDismissTime: Long = 1200, needDismiss: Boolean = true) {
        if (isFinishing) {
            return
        }
        // delayDismissTime defaults to 1200 and needDismiss to true, so tips close on their own
        // unless told otherwise.
        pop.tip(tip, delayDismissTime, needDismiss)
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is always true here, so dismissLoading() would do nothing.
        pop.dismiss()
    }

    /**
     * 取消对话框
     */
    internal fun dismissLoading() {
        // Skipped while finishing; onDestroy dismisses directly for that reason.
        if (!isFinishing) {
            pop.dismiss()
        }
    }

    /**
     * 是否是透明的背景环境
     */
    open fun isNeedOverlay(): Boolean {
        return false
    }

    /**
     * 检测权限
     */
    private fun checkPermission(): Boolean {
        // Runtime permission checks apply from Marshmallow; earlier versions grant at install, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            val missingPermissions = permissions.filter {
                ActivityCompat.checkSelfPermission(
                    this,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }

            if (missingPermissions.isNotEmpty()) {
                // Only the missing permissions are requested. Request code 1001 is matched in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    missingPermissions.toTypedArray(),
                    1001
                )

                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // ANDs one bit per result starting from 1: [granted, denied] gives 1 and 1 = 1, then 1 and
        // 0 = 0. An empty array leaves 1.
        val resultGranted = grantResults.fold(1) { result, item ->
            result and (if (item == PackageManager.PERMISSION_GRANTED) 1 else 0)
        }

        if (requestCode == 1001 && resultGranted != 0) {
            // loadPassedVideoByVid prefers a passed url, so url-only launches also resume here.
            // Other request codes are ignored.
            loadPassedVideoByVid(vContext.vid)
        } else if (requestCode == 1001) {
            wdToast("缺少存储权限")
            finish()
        }
    }
}
