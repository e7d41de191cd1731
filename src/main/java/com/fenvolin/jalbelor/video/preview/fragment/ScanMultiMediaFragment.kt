/*
 * Shows one remote video full-screen. Once storage permissions are granted, it looks up the
 * video's URL from the id in its arguments, downloads the video through a cache loader, and plays
 * the local file in an AutoStopVDPlayerView that uses a preview panel. The field preState holds
 * the last play state that matters, and onResume and setUserVisibleHint restart playback from the
 * beginning only when it reads PLAYING. On the panel, a single tap pauses playback or finishes the
 * activity, and a long press offers to save the cached file to the Movies media store. When a load
 * step fails, the panel shows a retry action that repeats that step.
 */
package com.fenvolin.jalbelor.video.preview.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.app.ActivityCompat

import com.fenvolin.android.lib.wdutils.WDToastUtils
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.jalbelor.base.ui.fragment.BaseCompatFragment
import com.fenvolin.jalbelor.base.util.MediaStoreUtils
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.cache.CacheListener
import com.fenvolin.jalbelor.video.cache.VideoCacheLoader
import com.fenvolin.jalbelor.video.center.FileDownload
import com.fenvolin.jalbelor.video.player.AutoStopVDPlayerView
import com.fenvolin.jalbelor.video.preview.SaveVideoBottomDialog
import com.fenvolin.jalbelor.video.preview.ScanMediaPanelPreview
import com.jalnelix.android.lib.protocol.upload.UploadException
import com.jalnelix.android.lib.protocol.upload.UploadResult
import com.jalnelix.android.lib.protocol.upload.WDUpload
import com.jalnelix.android.lib.protocol.upload.WDUploadQueryCallback
import com.jalnelix.android.lib.vdplayer.view.VDVideoView

import java.io.File
import java.io.OutputStream
import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Registers itself as the player's state listener in onViewCreated. Of those callbacks, only
 * onStateChange does any work.
 */
class ScanMultiMediaFragment : BaseCompatFragment(), VDVideoView.OnStateListener {

    /**
     * Read lazily from the "faceUrl" argument, with an empty default. It is passed as the second
     * URI to setDataSource when playback starts.
     */
    private val mFaceUrl: String? by lazy { arguments?.getString("faceUrl", "") }
    /**
     * Set in onCreate from the "videoId" argument. A non-empty value makes loading start with the
     * URL query.
     */
    private var mVideoId: String? = null
    /**
     * Filled from the query result before the cache load starts, and passed to the save dialog on
     * a long press.
     */
    private var mVideoUrl: String? = null
    /**
     * Created on first use, so the fragment must be attached to a context by then. Its
     * cancelAction also decides whether progress updates are drawn.
     */
    private val pop: XYProgressView by lazy { XYProgressView(context!!) }
    /**
     * Set only when the cache load succeeds. Saving before that point reports failure at once.
     */
    private var mVideoFile: File? = null

    /**
     * Created without synchronisation on first access, which happens on the main thread in
     * onViewCreated.
     */
    private val mediaPanel : ScanMediaPanelPreview by lazy(LazyThreadSafetyMode.NONE) { ScanMediaPanelPreview(context!!) }
    /**
     * Becomes PLAYING after a successful load and takes the player's state after a tap-pause or a
     * play-button click. onStateChange updates it, and a cache error clears it to null.
     */
    private var preState: VDVideoView.PlayStateParams? = null

    /**
     * True from the end of onViewCreated until onDestroyView. It keeps setUserVisibleHint from
     * reaching video_player, whose getter dereferences view!!, while no view exists.
     */
    private var isPrePared = false

    // Looked up from the fragment's root view on every access
    private val video_player: AutoStopVDPlayerView?
        get() = view!!.findViewById(R.id.video_player)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mVideoId = arguments?.getString("videoId", "")
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Log.e("CPP", "setUserVisibleHint in:$isVisibleToUser$preState")
        // start followed by seekTo(0) restarts the video from the beginning rather than resuming
        // from where it stopped.
        if (isPrePared && isVisibleToUser && preState == VDVideoView.PlayStateParams.PLAYING) {
            video_player?.start()
            video_player?.seekTo(0)
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        super.onResume()
        Log.e("CPP", "onResume video_player.start")
        // Unlike setUserVisibleHint, this has no isPrePared check; it relies on the view existing
        // whenever the fragment resumes.
        if (preState == VDVideoView.PlayStateParams.PLAYING) {
            video_player?.start()
            video_player?.seekTo(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.e("CPP", "onDestroyView")
        // Visibility hints that arrive after the view is gone no longer touch the player.
        isPrePared = false
    }

    override fun onStop() {
        super.onStop()
        Log.e("CPP","onStop")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        Log.e("CPP", "onViewStateRestored")
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("CPP", "onDestroy")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.e("CPP", "onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        // Later error handlers cast video_player.mediaPanel to ScanMediaPanelPreview. That cast
        // holds because this panel is the one set here.
        video_player!!.setMediaPanel(mediaPanel)

        video_player!!.addStateListener(this)
        mediaPanel.setPlayBtnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Records the player's state at the moment of the click, so onResume restarts only
                // if it was PLAYING.
                preState = video_player?.state
                Log.e("CPP", "点击button $preState")
            }
        })
        mediaPanel.setOnGestureListener(object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                Log.e("CPP", "setFullScreenListener")
                var state = video_player?.state
                // Example: while PLAYING, a tap pauses and stores the resulting state. In PAUSE or
                // COMPLETE, a tap closes the activity. In any other state, a tap does nothing.
                if (state != VDVideoView.PlayStateParams.PAUSE && state != VDVideoView.PlayStateParams.COMPLETE) {
                    state = video_player?.state
                    if (state == VDVideoView.PlayStateParams.PLAYING) {
                        video_player?.pause(true)
                        preState = video_player?.state
                    }
                    return false
                }
                activity?.finish()
                return false
            }

            override fun onLongPress(e: MotionEvent?) {
                showSavePicDialog(mVideoUrl)
            }
        })
        // When any storage permission is missing, the request is made and nothing is loaded here;
        // the video is loaded from the permission result once it is granted.
        if (checkPermission()) {
            // The id takes priority. The URL branch is used only when no id was supplied.
            if (!TextUtils.isEmpty(mVideoId)) {
                requestSingleVideoMsg(mVideoId)
            } else if (!TextUtils.isEmpty(mVideoUrl)) {
                processCacheVideo(mVideoUrl)
            }
        }
        // Set even while a permission request is pending, so visibility handling is enabled
        // regardless of load state.
        isPrePared = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only on the request code 1001 from checkPermission, and only when every permission
        // was granted and the view still exists. An empty result, as on cancellation, or any
        // denial leaves nothing loaded.
        if (requestCode == 1001 && view != null && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            if (!TextUtils.isEmpty(mVideoId)) {
                requestSingleVideoMsg(mVideoId)
            } else if (!TextUtils.isEmpty(mVideoUrl)) {
                processCacheVideo(mVideoUrl)
            }
        }
    }

    private fun showSavePicDialog(picUrl: String?) {
        val dialog = SaveVideoBottomDialog(context!!)
        dialog.show(object : SaveVideoBottomDialog.OnButtonClickListener {
            override fun onSaveClick() {
                showLoading("保存到相册...")
                // The dialog closes before the save begins, and asyncSaveVideoToDCIM returns right
                // after launching its coroutine.
                dialog.dismiss()
                asyncSaveVideoToDCIM(mVideoFile)
                hideLoading()
            }
        })
    }

    /**
     * A null or missing file gives an immediate failure toast. Otherwise an MP4 entry is inserted
     * under the Movies directory on the IO dispatcher, with its duration from getVideoTotalTime
     * converted to Int. The callback writes the whole file, read into one byte array.
     */
    private fun asyncSaveVideoToDCIM(videoFile: File?) {
        if (videoFile != null && videoFile.exists()) {
            GlobalScope.launch(Dispatchers.Main) {
                // The Deferred is never awaited. The outcome is reported only by the toasts inside
                // the block, and any exception from the insert or the write leads to the failure
                // toast.
                val result=async(Dispatchers.IO) {
                    try {
                        MediaStoreUtils.Videos.insert(context!!, MediaStoreUtils.Videos.VideosMimeType.Mp4, Environment.DIRECTORY_MOVIES
                            , videoFile.name, 0, MediaStoreUtils.getVideoTotalTime(videoFile).toInt()
                            , "", "", object : MediaStoreUtils.IWriteCallback {
                                override fun write(out: OutputStream) {
                                    out.write(videoFile.readBytes())
                                }
                            }
                        )
                        WDToastUtils.show(context, "保存成功")
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        WDToastUtils.show(context, "保存失败")
                    }
                }
            }
        } else {
            WDToastUtils.show(context, "保存失败")
        }
    }

    private fun requestSingleVideoMsg(videoId: String?) {
        if (TextUtils.isEmpty(videoId)) {
            showToast("参数错误")
            return
        }
        // The tip stays up until dismissed. The cancelAction clears itself before cancelling
        // FileDownload, which also stops further progress updates.
        pop.tip("正在加载...", dismiss = false)
        pop.cancelAction = {
            pop.cancelAction = null
            FileDownload.cancel()
        }
        // The query uses the "material" type. A null videoUrl in the result skips the cache step.
        WDUpload.getInstance().queryVideoAsync(context!!, "material", videoId!!, object : WDUploadQueryCallback {

            override fun onSuccess(result: UploadResult) {
                Log.e("CPP", "onSuccess")
                // Results that arrive after the fragment is detached are dropped.
                if (!isAdded) {
                    return
                }
                result.videoUrl?.let {
                    mVideoUrl = it
                    processCacheVideo(mVideoUrl)
                }
            }

            override fun onFinish() {
                Log.e("CPP", "onFinish")
            }

            override fun onError(e: UploadException) {
                Log.e("CPP", "onError")
                // The loading tip is dismissed before the attachment check, so it closes even if
                // the fragment has left.
                dismissLoading()
                if (!isAdded || view == null) {
                    return
                }
                // Posting defers the panel update to the view's message queue. The view can be
                // destroyed before the runnable runs, hence the second check. Retry repeats the
                // query with the same id.
                video_player!!.post {
                    if (view == null) {
                        return@post
                    }
                    (video_player!!.mediaPanel as ScanMediaPanelPreview).showError()
                    (video_player!!.mediaPanel as ScanMediaPanelPreview).setOnRetryListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            requestSingleVideoMsg(videoId)
                        }
                    })
                }
            }
        })
    }

    /**
     * A null URL does nothing. The listener callbacks check attachment themselves before touching
     * the view.
     */
    private fun processCacheVideo(videoUrl: String?) {
        videoUrl?.let {
            VideoCacheLoader.load(it, object : CacheListener {
                override fun onProgress(progress: Int) {
                    // Example: a progress of 42 shows "42%". loadingProgress draws it only while
                    // pop.cancelAction is set.
                    loadingProgress("正在加载...", "$progress%")
                }

                override fun onSuccess(file: File, url: String) {
                    if (!isAdded || view == null) {
                        return
                    }
                    mVideoFile = file
                    dismissLoading()
                    video_player!!.setDataSource(Uri.fromFile(file), Uri.parse(mFaceUrl))
                    video_player!!.start()
                    // Marking PLAYING lets onResume and the visibility hint restart this video
                    // later.
                    preState = VDVideoView.PlayStateParams.PLAYING
                }

                override fun onError(e: Exception) {
                    // Clearing cancelAction stops later progress calls from being drawn, and a
                    // null preState keeps onResume from starting the player. Retry reloads the
                    // same URL.
                    pop.cancelAction = null
                    dismissLoading()
                    preState = null
                    if (view == null) {
                        return
                    }
                    video_player!!.post {
                        if (view == null) {
                            return@post
                        }
                        (video_player!!.mediaPanel as ScanMediaPanelPreview).showError()
                        (video_player!!.mediaPanel as ScanMediaPanelPreview).setOnRetryListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                processCacheVideo(videoUrl)
                            }
                        })
                    }
                }

                override fun onCancel() {
                    // Clears the cancel hook and shows a toast. The tip is not dismissed here.
                    pop.cancelAction = null
                    WDToastUtils.show(context, "已取消")
                }
            })
        }
    }

    /**
     * Returns false without a context or activity. Below API 23 it returns true without checking.
     * Otherwise it requests only the missing permissions. Example: if read is granted and write is
     * not, only write is requested, with code 1001, and the result is false.
     */
    private fun checkPermission(): Boolean {
        if (context == null || activity == null) {
            return false
        }
        var requestList: MutableList<String>? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = listOf<String>(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
            for (permission in permissionList) {
                if (ActivityCompat.checkSelfPermission(context!!, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (requestList == null) {
                        requestList = ArrayList<String>()
                    }
                    requestList.add(permission)
                }
            }
            if (requestList?.isNotEmpty() == true) {
                requestPermissions(requestList.toTypedArray(), 1001)
                return false
            }
        }
        return true
    }

    /**
     * Does nothing when detached. By default the tip dismisses itself after 1200 ms.
     */
    private fun loadingTip(tip: String, delay: Long = 1200L, dismiss: Boolean = true) {
        if (!isAdded) {
            return
        }
        pop.tip(tip, delay, dismiss)
    }

    /**
     * Skipped when detached or when no cancel hook is set, meaning the load was cancelled, failed
     * or never started through the query.
     */
    private fun loadingProgress(tip: String, progress: String) {
        if (!isAdded) {
            return
        }
        if (pop.cancelAction == null) {
            return
        }
        pop.progress(tip, progress)
    }

    protected fun dismissLoading() {
        pop.dismiss()
    }

    override fun beforeStateChange(oldState: VDVideoView.PlayStateParams, newState: VDVideoView.PlayStateParams) {
    }

    override fun onStateChange(oldState: VDVideoView.PlayStateParams, newState: VDVideoView.PlayStateParams) {
        // preState changes here only when entering COMPLETE or replaying from COMPLETE. Example:
        // when the video reaches its end, preState becomes COMPLETE and onResume will not restart
        // it. A replay sets it back to PLAYING.
        if (newState == VDVideoView.PlayStateParams.COMPLETE) {
            preState = newState
        }
        Log.e("CPP", "oldState $oldState newState：$newState")
        if (oldState == VDVideoView.PlayStateParams.COMPLETE && newState == VDVideoView.PlayStateParams.PLAYING) {
            preState = newState
        }
    }

    /**
     * The buffering callbacks and the player's error callback do nothing, so player errors are not
     * shown on the panel.
     */
    override fun onBufferingStart() {
    }

    override fun onBufferingEnd() {
    }

    override fun onError(frameworkError: Int, implError: Int) {
    }
}
