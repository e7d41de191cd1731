/*
 * Hosts a two-column grid of video folders, filled by a VideoLoader once the storage permission is
 * granted. Tapping a folder opens XYGallerySelectActivity with the folder's bucket id, its name
 * and this screen's isLocalPath flag. The permission is requested on every resume, and a denial
 * finishes the screen. A local receiver, live from onCreate to onDestroy, closes the screen on the
 * upload or select action, and back sends a cancel action. PluginPresenter is called for creation,
 * pause and destruction, and also wraps the base context, may swap the theme and is told of each
 * started activity.
 */
package com.fenvolin.lib.libxy.gallery

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.wdpermission.Permission
import com.fenvolin.lib.wdpermission.WDPermission
import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener
import com.qualator.framework.bundle.PluginPresenter
import kotlinx.android.synthetic.main.xy_activity_video_gallery.*
import kotlin.LazyThreadSafetyMode

class XYGalleryActivity : AppCompatActivity(), LoadCallback {

    val mPluginPresenter = PluginPresenter(this)

    private val adapter by lazy(LazyThreadSafetyMode.NONE) { GalleryAdapter(this) }

    /**
     * This flag is set only inside the videoLoader initializer, so onDestroy can tell whether the
     * loader exists without reading the lazy property, which would create and start it.
     */
    private var videoLoaderCreated = false

    /**
     * The loader is built on first read, which starts loader 1 and then adds this activity as a
     * callback. Later reads, as on each further permission grant, return the same loader.
     */
    private val videoLoader by lazy(LazyThreadSafetyMode.NONE) {
        VideoLoader(this).also {
            videoLoaderCreated = true
            it.startLoader(1)
            it.addCallbacks(this)
        }
    }

    private val mWDPermission by lazy(LazyThreadSafetyMode.NONE) { WDPermission(this) }

    private val receiver by lazy(LazyThreadSafetyMode.NONE) { UploadVideoBroadcastReceiver() }

    /**
     * Missing extras and a missing key both give false.
     */
    private val isLocalPath by lazy(LazyThreadSafetyMode.NONE) { intent.extras?.getBoolean("isLocalPath") ?: false }

    override fun onCreate(savedInstanceState: Bundle?) {
        mPluginPresenter.onCreate()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xy_activity_video_gallery)

        // 初始化列表
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.adapter = adapter

        adapter.setListener(object : GalleryAdapter.OnFolderClickListener {
            override fun onFolderClick(item: Folder<VideoItem>) {
                startActivity(Intent(this@XYGalleryActivity, XYGallerySelectActivity::class.java).also {
                    it.putExtra("bucket_id", item.id)
                    it.putExtra("bucket_name", item.name)
                    it.putExtra("isLocalPath", isLocalPath)
                })
            }
        })

        back.setOnClickListener {
            onBackPressed()
        }

        // 注册广播接收器
        val filter = IntentFilter()
        filter.addAction("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
        filter.addAction("com.fenvolin.lib.libxy.action.XY_SELECT_BROADCAST")
        // The receiver is registered here and unregistered in onDestroy, so it stays active for
        // the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    override fun onResume() {
        super.onResume()
        // The request runs on every resume, not once, so losing the permission while paused ends
        // the screen on return.
        mWDPermission.request(object : VDCommonPDefaultListener() {
            public override fun onPermissionGranted() {
                // Reading the lazy property is what creates and starts the loader; grants after
                // the first change nothing.
                videoLoader
            }

            override fun onPermissionDenied(
                wdPermission: WDPermission?,
                list: List<Permission>?
            ) {
                finish()
            }

            override fun onNeverAskAgain(wdPermission: WDPermission?, list: List<Permission>?) {
                finish()
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    inner class UploadVideoBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST" || intent.action == "com.fenvolin.lib.libxy.action.XY_SELECT_BROADCAST") {
                // 接收到广播后关闭页面
                finish()
            }
        }
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        // The cancel action goes to local receivers before the activity closes, and the result is
        // set to RESULT_CANCELED.
        val cancelIntent = Intent("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST")
        LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent)
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        // The flag keeps onDestroy from creating a loader just to stop it when the permission was
        // never granted.
        if (videoLoaderCreated) {
            videoLoader.removeCallbacks(this)
            videoLoader.stopLoader(1)
        }
        mPluginPresenter.onDestroy()
    }

    override fun onLoadFinished(videos: List<MediaItem>) {
        // The empty view is shown only for an empty list; onLoadChanged updates the grid without
        // changing its visibility.
        gallery_empty_view.visibility = if (videos.isEmpty()) View.VISIBLE else View.GONE
        adapter.setItems(videos)
    }

    fun onLoadChanged(videos: List<MediaItem>) {
        adapter.setItems(videos)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(mPluginPresenter.createContext(newBase))
    }

    override fun setTheme(resId: Int) {
        val style = mPluginPresenter.getTheme(resId)
        // A zero style from the presenter means it supplies no theme, so the requested theme is
        // kept.
        super.setTheme(if (style != 0) style else resId)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        mPluginPresenter.startActivityForResult(intent)
        // This calls super's three-argument form instead of this class's override, so the
        // presenter is told of the intent once, not twice.
        super.startActivityForResult(intent, requestCode, null)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        mPluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onPause() {
        super.onPause()
        mPluginPresenter.onPause()
    }
}
