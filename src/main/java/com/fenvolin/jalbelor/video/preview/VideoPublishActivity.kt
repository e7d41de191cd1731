/*
 * Shows a looping preview of a cached video and, when the user confirms, publishes that video's
 * metadata back to the rest of the app. The base activity is told to use cache mode, and the local
 * file it passes to onVideoPrepared becomes the VideoView source in startVideoPreview. The publish
 * listener fetches metadata through loadVideoByVid. It packs selected fields into a JSON string,
 * sets it as the activity result, sends the same intent as a local broadcast, then finishes. The
 * lifecycle overrides start, pause and stop the same VideoView.
 */
package com.fenvolin.jalbelor.video.preview

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenvolin.jalbelor.R.anim
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast
import org.json.JSONObject
import java.io.File

class VideoPublishActivity : BaseVideoCacheActivity() {

    private val TAG = VideoPublishActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun init() {
        findViewById<ImageView>(R.id.back).setOnClickListener { this.onBackPressed() }
        findViewById<TextView>(R.id.button_done).setOnClickListener(LoadVideoClickListener(this))
    }

    /**
     * Cache mode means playback uses the local file from onVideoPrepared, whose url argument is
     * ignored.
     */
    override fun playModeType() = BaseVideoCacheActivity.PlayMode.MODE_CACHE

    override fun onVideoPrepared(videoFile: File, url: String) {
        val videoPath: String = videoFile.absolutePath
        startVideoPreview(videoPath)
    }

    /**
     * Asynchronous call to the "media.getMediaByUserIdVimgId" method, version "1.0", with vid as
     * its only parameter; the parsed Video or an error goes to callback.
     */
    fun loadVideoByVid(vid: String, callback: Callback.CommonCallback<VideoModel.Video>) {
        ApiExecManager.getInstance().asyncThorRequest<VideoModel.Video>("media", "media.getMediaByUserIdVimgId", "1.0", mapOf("vid" to vid), callback)
    }

    private fun startVideoPreview(path: String) {
        findViewById<LinearLayout>(R.id.layout_top).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.layout_video).visibility = View.VISIBLE
        // On a playback error the done button is hidden, so publishing cannot start from a video
        // that failed to play; returning false leaves VideoView's own error handling in place.
        findViewById<VideoView>(R.id.video_view).setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                findViewById<TextView>(R.id.button_done).visibility = View.INVISIBLE
                return false
            }
        })
        // The done button becomes visible only after the player is prepared.
        findViewById<VideoView>(R.id.video_view).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                findViewById<TextView>(R.id.button_done).visibility = View.VISIBLE
            }
        })

        // Restarting on completion makes the preview loop until the activity pauses or is
        // destroyed.
        findViewById<VideoView>(R.id.video_view).setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                findViewById<VideoView>(R.id.video_view).start()
            }
        })

        //设置播放源
        findViewById<VideoView>(R.id.video_view).setVideoPath(path)
    }

    /**
     * Pauses the preview, then loads metadata for the id returned by vContext.videoId(); the JSON
     * payload's "vid" field comes from vContext.vid.
     */
    class PublishClickListener(val activity: VideoPublishActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            //加载视频信息
            activity.findViewById<VideoView>(R.id.video_view).pause()
            activity.loadVideoByVid(activity.vContext.videoId(), object : Callback.DefaultCommonCallback<VideoModel.Video>() {
                override fun onSuccess(video: VideoModel.Video?) {
                    super.onSuccess(video)
                    // A null video is routed to onFail(null), so it ends the same way as a request
                    // error.
                    video ?.run {
                        val intent = Intent("com.fenvolin.lib.libxy.action.XY_PUBLISH_BROADCAST")
                        val data = JSONObject()
                        data.put("vid", activity.vContext.vid)
                        data.put("scope", this.scope)
                        data.put("cover_url", this.coverUrl)
                        data.put("size", this.size)
                        data.put("duration", this.duration)
                        data.put("verify_state", this.verifyState)
                        intent.putExtra("data", data.toString())
                        // One intent serves as both the activity result and the local broadcast,
                        // so the caller and any registered receiver get an identical "data"
                        // payload.
                        activity.setSupportCallbackResult(Activity.RESULT_OK, intent)
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                        activity.finish()
                    } ?: onFail(null)
                }

                // On failure the loading indicator is dismissed, a toast is shown and the activity
                // closes; no result is set on this path.
                override fun onFail(requestError: IRequestError?) {
                    super.onFail(requestError)
                    activity.dismissLoading()
                    activity.wdToast("获取视频失败")
                    activity.finish()
                }
            })
        }
    }

    override fun finish() {
        super.finish()
        // Calling this after super.finish() replaces the exit animation with a fade on every
        // finish path.
        overridePendingTransition(anim.fade_in, anim.fade_out)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the preview when the activity returns to the foreground.
        findViewById<VideoView>(R.id.video_view).start()
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.video_view).pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissLoading()
        // stopPlayback releases the player once the activity is gone.
        findViewById<VideoView>(R.id.video_view).stopPlayback()
    }
}
