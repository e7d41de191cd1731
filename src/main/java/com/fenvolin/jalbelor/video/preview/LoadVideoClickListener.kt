/*
 * On click, pauses the video view and requests the video record for the current video id. On
 * success it builds an intent whose "data" extra is a JSON string with vid, scope, cover URL,
 * size, duration and verify state. That intent is set as the activity's callback result and also
 * sent as a local broadcast, and then the activity finishes. A request error or a null record
 * shows a failure toast and finishes the activity, so every path closes the publish screen.
 */
package com.fenvolin.jalbelor.video.preview

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.VideoView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.center.model.VideoModel
import com.fenvolin.jalbelor.wdkot.core.wdToast
import org.json.JSONObject

class LoadVideoClickListener(private val activity: VideoPublishActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.findViewById<VideoView>(R.id.video_view).pause()
        activity.loadVideoByVid(activity.vContext.videoId(), object : Callback.DefaultCommonCallback<VideoModel.Video>() {
            override fun onSuccess(result: VideoModel.Video?) {
                super.onSuccess(result)
                // A success with no body is passed to onFail, so it ends like a request error:
                // loading is dismissed, a toast is shown and the activity finishes.
                if (result == null) {
                    onFail(null)
                    return
                }
                val intent = Intent("com.fenvolin.lib.libxy.action.XY_PUBLISH_BROADCAST").apply {
                    val json = JSONObject().apply {
                        // The vid comes from vContext, not from the result, so it matches the id
                        // that was requested.
                        put("vid", activity.vContext.videoId())
                        put("scope", result.scope)
                        put("cover_url", result.coverUrl)
                        put("size", result.size)
                        put("duration", result.duration)
                        put("verify_state", result.verifyState)
                    }
                    putExtra("data", json.toString())
                }
                // The same intent is used as the activity result and as the broadcast, so both
                // receivers get identical data.
                activity.setSupportCallbackResult(Activity.RESULT_OK, intent)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                activity.finish()
            }

            override fun onFail(requestError: IRequestError?) {
                super.onFail(requestError)
                activity.dismissLoading()
                activity.wdToast("获取视频失败")
                activity.finish()
            }
        })
    }

}
