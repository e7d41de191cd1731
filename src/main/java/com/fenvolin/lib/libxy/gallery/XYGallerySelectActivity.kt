/*
 * Shows the videos of one bucket, named by intent extras, in a three-column grid; VideoLoader
 * fills it once storage permission is granted in onResume. Tapping a video runs checks in order: a
 * non-empty path, a duration within XYConfig bounds, not damaged, and the file exists. It is then
 * copied to cache by VideoFileCopier inside mainScope while an XYProgressView shows progress. When
 * the copy completes, isLocalPath decides whether a JSON result is returned and broadcast before
 * finishing, or VideoEditorActivity is opened. Lifecycle, context, theme and start calls also go
 * through PluginPresenter.
 */
package com.fenvolin.lib.libxy.gallery

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.lib.libxy.common.ToastUtil
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.lib.libxy.gallery.utils.VideoFileCopier
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity
import com.fenvolin.lib.wdpermission.Permission
import com.fenvolin.lib.wdpermission.WDPermission
import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener
import com.qualator.framework.bundle.PluginPresenter

import java.io.File
import java.util.UUID

import kotlin.math.ceil

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

class XYGallerySelectActivity : AppCompatActivity(), LoadCallback {

    private val mPluginPresenter: PluginPresenter = PluginPresenter(this)
    /**
     * Lazy with no locking, since it is only touched on the main thread; it is first created in
     * onCreate.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) { VideoAdapter(this@XYGallerySelectActivity) }
    /**
     * The first access starts loading and registers this activity for callbacks. The Lazy object
     * is kept apart from the delegate so onDestroy can check isInitialized without starting a
     * loader.
     */
    private val videoLoaderLazy = lazy(LazyThreadSafetyMode.NONE) { VideoLoader(this@XYGallerySelectActivity).apply {
        startLoader(VideoLoader.LOADER_ALL, bucketId)
        addCallbacks(this@XYGallerySelectActivity)
    }}
    private val videoLoader by videoLoaderLazy
    private val mWDPermission by lazy(LazyThreadSafetyMode.NONE){WDPermission(this@XYGallerySelectActivity)}
    /**
     * Null when the extras or the key are missing; it is passed straight to startLoader.
     */
    private val bucketId by lazy(LazyThreadSafetyMode.NONE){intent.extras?.getString("bucket_id")}
    private val bucketName by lazy(LazyThreadSafetyMode.NONE){intent.extras?.getString("bucket_name")}
    /**
     * Defaults to false when the extras or the key are absent, which sends the copied video to the
     * editor.
     */
    private val isLocalPath by lazy(LazyThreadSafetyMode.NONE){intent.extras?.getBoolean("isLocalPath",false)?:false}
    private val receiver by lazy(LazyThreadSafetyMode.NONE){UploadVideoBroadcastReceiver()}
    private val pop by lazy { XYProgressView(this,true) }
    private val mainScope = MainScope()
    /**
     * The three popup helpers do nothing once the activity is finishing, so late copy callbacks
     * leave the popup alone.
     */
    private fun loadingTip(tip: String, millis: Long = 1200L, dismissOnShow: Boolean = true) {
        if(isFinishing) return
        pop.tip(tip, millis, dismissOnShow)
    }
    fun dismissLoading() {
        if(isFinishing) return
        pop.dismiss()
    }
    fun loadingProgress(beginTip: String, progress: String) {
        if(isFinishing) return
        pop.progress(beginTip, progress)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is told of creation before super.onCreate runs.
        mPluginPresenter.onCreate()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xy_activity_video_gallery_select)
        bucketName?.let { findViewById<TextView>(R.id.text_title).text = it}
        findViewById<RecyclerView>(R.id.recycler).layoutManager =  GridLayoutManager(this@XYGallerySelectActivity, 3)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter.setListener(object :VideoAdapter.OnVideoClickListener{
            override fun onVideoClick(video: VideoItem) {
                // An empty path stops at the format toast. Otherwise doSelect runs only if
                // checkDuration also returns true.
                if(TextUtils.isEmpty(video.path)) {
                    showFormatError();
                    return
                }else if(checkDuration(video.duration)){
                    doSelect(video)
                }
            }
        })
        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
             //注册回调广播
             val filter = IntentFilter("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
             // Registered for the activity's whole life and unregistered in onDestroy.
             LocalBroadcastManager.getInstance(this@XYGallerySelectActivity).registerReceiver(receiver, filter)
    }

    private fun doSelect(video:VideoItem) {
        // A damaged or missing file only shows a toast, and no copy starts.
        if(isVideoDamaged(video)) {
            ToastUtil.show(this@XYGallerySelectActivity,"该视频文件已经损坏")
            return
        }
        val file = File(video.path)
        if(!file.exists()) {
            ToastUtil.show(this@XYGallerySelectActivity,"选择的文件不存在")
            return
        }
        // Runs on the main dispatcher, so progress callbacks may touch views; onDestroy cancels
        // the scope.
        mainScope.launch {
            VideoFileCopier.copyVideoToCache(this@XYGallerySelectActivity,video.contentUri, File(video.path),onProgress = {progress,url->
                when {
                    // Negative progress means the copy failed: the popup closes and a toast is
                    // shown.
                    progress < 0 -> {
                        dismissLoading()
                        ToastUtil.show(this@XYGallerySelectActivity,"选择的文件转移失败")
                       return@copyVideoToCache
                    }
                    progress >=100 -> {
                        // With progress at 100 or more but a blank url, it returns without closing
                        // the popup or finishing.
                        if(url.isNullOrBlank()) {
                            return@copyVideoToCache
                        }
                        dismissLoading()
                        if(isLocalPath) {
                            val jsonObj = JSONObject()
                            val localIntent = Intent("com.fenvolin.lib.libxy.action.XY_SELECT_BROADCAST")
                            try {
                               // The timestamp plus a random UUID keeps each thumbnail name unique
                               // inside cacheDir.
                               val path = cacheDir.absolutePath + "/" +System.currentTimeMillis()+ "_" + UUID.randomUUID() + ".jpg"
                               val retriever = MediaMetadataRetriever()
                               // The retriever is released in finally even when setDataSource
                               // throws; the outer catch then handles that exception.
                               val firstImg = try {
                                   retriever.setDataSource(video.path)
                                   retriever.frameAtTime
                               } finally {
                                   retriever.release()
                               }
                               // The label is replaced only when saveBitmap returns non-null;
                               // otherwise the earlier label is kept.
                               saveBitmap(firstImg,path)?.let {
                                   video.label = path
                               }
                            } catch (e: Exception) {
                            }
                            jsonObj.put("videoPath",url)
                            // Converts milliseconds to whole seconds, rounding up: 1500 becomes
                            // 1.5, then 2; 3000 stays 3.
                            jsonObj.put("duration",ceil(video.duration.div(1000f)).toInt())
                            jsonObj.put("thumbPath",video.label)
                            localIntent.putExtra("data",jsonObj.toString())
                            // The same intent is set as the result and also sent as a local
                            // broadcast.
                            setResult(Activity.RESULT_OK,localIntent)
                            LocalBroadcastManager.getInstance(this@XYGallerySelectActivity).sendBroadcast(localIntent)
                            finish()
                        }else {
                            startActivity(Intent(this@XYGallerySelectActivity, VideoEditorActivity::class.java).apply {
                                putExtra("key_video_editor_path",url)
                            })
                        }
                    }
                    else -> loadingProgress("正在加载...",progress.toString()) //根据进度显示动画
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume. The first grant creates and starts the loader; later grants
        // read the same lazy value and do nothing. A denial or never-ask finishes the activity.
        mWDPermission.request(object : VDCommonPDefaultListener(){
            override fun onPermissionGranted() {
                videoLoader
            }
            override fun onPermissionDenied(vdPermission: WDPermission, permissions: List<Permission>) {
                finish()
            }

            override fun onNeverAskAgain(vdPermission: WDPermission, permissions: List<Permission>) {
                finish()
            }

        }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    private fun showFormatError() {
        Toast.makeText(this,"不支持特殊格式的视频",Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.CENTER,0,0)
            show()
        }
    }
    /**
     * The bounds are inclusive: a duration equal to the maximum or the minimum passes. Either
     * failure shows a toast with the limit in seconds.
     */
    private fun checkDuration(duration: Long): Boolean {
        if(duration > XYConfig.selectMaxDurationMs) {
            Toast.makeText(this,"视频不能长于${XYConfig.selectMaxDurationMs/1000}s", Toast.LENGTH_SHORT).show()
            return false
        }else if(duration < XYConfig.selectMinDurationMs) {
            Toast.makeText(this,"视频不能短于${XYConfig.selectMinDurationMs/1000}s", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun isVideoDamaged(video: VideoItem):Boolean {
        // Only zero-duration items are probed. They count as damaged if setDataSource throws, if
        // the duration metadata is empty, or if it reads 0.
        if(video.duration == 0L) {
            //查询是否损坏
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(video.path)
            } catch (e: Exception) {
                retriever.release()
                return true
            }
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            retriever.release()
            if(!TextUtils.isEmpty(duration)) {
                return duration?.toInt() == 0
            }
            return true
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first stops pending copy callbacks from running on a destroyed activity.
        mainScope.cancel()
        // Skips the loader when it was never created, for example when permission was denied, so
        // it isn't started just to be stopped.
        if (videoLoaderLazy.isInitialized()) {
            videoLoader.removeCallbacks(this)
            videoLoader.stopLoader(VideoLoader.LOADER_ALL)
        }
        LocalBroadcastManager.getInstance(this@XYGallerySelectActivity).unregisterReceiver(receiver)
        mPluginPresenter.onDestroy()
    }
    override fun onLoadFinished(videos: List<MediaItem>) {
        adapter.setItems(videos)
        // Shows the bucket name with the adapter's item count, for example "Camera (共12个)". If
        // bucketName is null, the title is set to null.
        findViewById<TextView>(R.id.text_title).text = bucketName?.let { "$it (共${adapter.itemCount}个)" }
    }

    /**
     * Unlike onLoadFinished, it only replaces the items and leaves the title count unchanged.
     */
    fun onLoadChanged(videos: List<MediaItem>) {
        adapter.setItems(videos)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(mPluginPresenter.createContext(newBase))
    }

    override fun onPause() {
        super.onPause()
        mPluginPresenter.onPause()
    }

    override fun setTheme(resId: Int) {
        // Uses the presenter's theme unless it returns 0, in which case the requested resId is
        // applied.
        super.setTheme(mPluginPresenter.getTheme(resId).let { if (it == 0) {resId} else {it} })
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // Calls super's three-argument version, so the presenter is notified only once per start.
        mPluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, null)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        mPluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * An inner class, so finish() closes this activity; the action is checked again before
     * finishing.
     */
    inner class UploadVideoBroadcastReceiver:BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(intent.action == "com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST") {
                finish()
            }
        }
    }

}
