/*
 * Full-screen preview that plays a cached video file and, when vContext allows downloads, lets the
 * user save it to the device's movies collection. The base cache activity hands over the local
 * file through onVideoPrepared, and the player is reset to that file. onResume and onPause keep
 * playback tied to the activity's visibility. The save icon or a long press on the media panel
 * opens a two-item sheet, and its first item pauses, downloads and inserts the file through
 * MediaStoreUtils on the IO dispatcher. The activity registers as a player state listener in init
 * and unregisters in onDestroy.
 */
package com.fenvolin.jalbelor.video.preview

import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import com.fenvolin.jalbelor.R.anim
import com.fenvolin.jalbelor.album.model.GoodsBottomSelect
import com.fenvolin.jalbelor.album.view.GoodsSheetSelectorDialog
import com.fenvolin.jalbelor.base.util.MediaStoreUtils
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.player.AutoStopVDPlayerView
import com.fenvolin.jalbelor.wdkot.core.wdToast
import com.jalnelix.android.lib.vdplayer.view.VDVideoView
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPreviewActivity : BaseVideoCacheActivity(), VDVideoView.OnStateListener {

    private var videoFile: File? = null
    /**
     * NONE skips lazy locking, which is only correct while every access stays on one thread, as
     * the calls from init and the listeners do.
     */
    private val mediaPanel by lazy (LazyThreadSafetyMode.NONE) { MediaPanelPreview(this) }

    override fun isSupportSwipeBack(): Boolean {
        return false
    }

    /**
     * Both error codes are ignored, so every playback error shows the same toast.
     */
    override fun onError(frameworkError: Int, implError: Int) {
        wdToast("当前视频无法播放")
    }

    override fun onResume() {
        super.onResume()
        findViewById<AutoStopVDPlayerView>(R.id.player).start()
    }

    override fun onPause() {
        super.onPause()
        findViewById<AutoStopVDPlayerView>(R.id.player).pause()
    }

    override fun init() {
        // Save controls are wired only when downloads are allowed; otherwise the icon keeps its
        // layout visibility and a long press does nothing.
        if (vContext.canDownload()) {
            findViewById<ImageView>(R.id.save).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.save).setOnClickListener {
                saveVideo()
            }
            // Returning true consumes the long press, so no click is dispatched after it.
            mediaPanel.setOnLongClickListener(View.OnLongClickListener {
                saveVideo()
                true
            })
        }
        findViewById<AutoStopVDPlayerView>(R.id.player).setMediaPanel(mediaPanel)
        findViewById<AutoStopVDPlayerView>(R.id.player).addStateListener(this)
        mediaPanel.setOnBackListener { onBackPressed() }

    }

    private fun saveVideo() {

        // Local helper that lets the download callback pass the finished file straight into the
        // MediaStore insert.
        fun saveDownloadedFile(file: File) {
            MainScope().launch {
                try {
                    // The MediaStore insert runs on IO; withContext holds the success toast until the
                    // insert has returned, then shows it on the main scope.
                    withContext(Dispatchers.IO) {
                        MediaStoreUtils.Videos.insert(
                            context,
                            MediaStoreUtils.Videos.VideosMimeType.Mp4,
                            Environment.DIRECTORY_MOVIES,
                            file.name,
                            0,
                            MediaStoreUtils.getVideoTotalTime(file).toInt(),
                            "",
                            "",
                            object : MediaStoreUtils.IWriteCallback {
                                override fun write(stream: OutputStream) {
                                    // readBytes loads the whole video into memory before writing
                                    // it to the stream.
                                    stream.write(file.readBytes())
                                }
                            })
                    }
                    showToast("保存成功！")
                } catch (e: Exception) {
                    showToast("保存失败！\n${e.message}")
                }
            }
        }

        // Deferred as a lambda, so the pause and the download run only when the first sheet item
        // is chosen.
        val action = {
            findViewById<AutoStopVDPlayerView>(R.id.player).pause()
            downloadVideo { saveDownloadedFile(it) }
        }
        // Order matters: SaveChoiceListener treats index 0 as save and every other index as
        // cancel.
        val items = mutableListOf(
            GoodsBottomSelect("保存", ""),
            GoodsBottomSelect("取消", "")
        )
        GoodsSheetSelectorDialog.Builder(this).setItems(items)
            .setOnItemClickListener(SaveChoiceListener(action)).show()
    }

    override fun playModeType(): BaseVideoCacheActivity.PlayMode = BaseVideoCacheActivity.PlayMode.MODE_CACHE

    /**
     * Receives the cached local file; the player gets its file URI, is started, and is sought to 0
     * so playback begins at the start.
     */
    override fun onVideoPrepared(file: File, url: String) {
        videoFile = file
        findViewById<AutoStopVDPlayerView>(R.id.player).setDataSource(Uri.fromFile(file), null)
        findViewById<AutoStopVDPlayerView>(R.id.player).start()
        findViewById<AutoStopVDPlayerView>(R.id.player).seekTo(0)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so a fade replaces the default closing transition.
        overridePendingTransition(anim.fade_in, anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener added in init so the player keeps no reference to the destroyed
        // activity.
        findViewById<AutoStopVDPlayerView>(R.id.player).removeStateListener(this)
    }

    /**
     * OnStateListener requires these callbacks, but this screen leaves all of them empty; errors
     * arrive through onError instead.
     */
    override fun beforeStateChange(oldState: VDVideoView.PlayStateParams, newState: VDVideoView.PlayStateParams) {

    }

    override fun onStateChange(oldState: VDVideoView.PlayStateParams, newState: VDVideoView.PlayStateParams) {
    }

    override fun onBufferingStart() {
    }

    override fun onBufferingEnd() {
    }
}
