/*
 * Keeps one shared snapshot of the video library quota and uses it to decide whether the user may
 * add more videos. refreshAndBroadcast fetches the counts asynchronously and copies them into
 * videoSpace. It then runs the optional action and sends the XY_ACTION_REFRESH_SPACE local
 * broadcast so listeners can re-read the snapshot. checkVideoSpace reads only that snapshot, so
 * its answer reflects the last successful refresh. When space is full it shows a dialog that
 * routes either to the video manager service or to the membership page through toVipPage.
 */
package com.fenvolin.jalbelor.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.URLUtil

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fenvolin.lib.design.widget.dialog.TextAlertDialog
import com.fenvolin.lib.libxy.XYLibrary
import com.fenvolin.lib.router.KDRouter
import com.fenvolin.jalbelor.base.util.WDWebPageHelper
import com.fenvolin.jalbelor.hybrid.bridge.BridgePageHandler
import com.fenvolin.jalbelor.hybrid.util.WDBridgeUtil
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.video.center.model.VideoModel

const val VIP_PAGE_URL = "https://mall.example/h5-micromall/#/index?wfr=Video_app&leadSign=3703022676"

const val XY_ACTION_REFRESH_SPACE = "com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_SPACE"

object VideoSpaceExt {
    /**
     * One mutable instance whose fields are overwritten in place, so every reader of videoSpace
     * sees each refresh.
     */
    val videoSpace = VideoModel.Count()

    /**
     * 刷新空间容量并发送广播
     */
    fun refreshAndBroadcast(action: ((VideoModel.Count) -> Unit)? = null) {
        ApiExecManager.getInstance()
            .asyncThorRequest(
                "media",
                "video.nums",
                "1.0",
                object : Callback.DefaultCommonCallback<VideoModel.Count>() {
                    override fun onSuccess(result: VideoModel.Count?) {
                        super.onSuccess(result)
                        // A null result keeps the previous snapshot and skips both the action and
                        // the broadcast.
                        result ?: return
                        videoSpace.isVip = result.isVip
                        videoSpace.nums = result.nums
                        videoSpace.maxNums = result.maxNums
                        videoSpace.batchLimit = result.batchLimit
                        // The action runs before the broadcast and receives the fresh result
                        // object, not videoSpace.
                        action?.invoke(result)
                        sendAction(action = XY_ACTION_REFRESH_SPACE)
                    }
                }
            )
    }

    /**
     * 检查容量是否足够，并提示用户
     *
     * @param isManagePage 当前是否为空间页面
     */
    fun checkVideoSpace(context: Context, isManagePage: Boolean = false): Boolean {
        with(videoSpace) {
            // Example: nums 9 with maxNums 10 passes, while nums 10 with maxNums 10 falls through
            // to the dialog and returns false.
            if (nums < maxNums) return true
            val message = if (isVip) "视频库空间不足，请清理无用视频以获得更多空间" else "视频库空间不足，请清理无用视频或开通商城版以获得更多空间"

            TextAlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false).apply {
                    // VIP users get cleanup as the positive button. Other users get cleanup on the
                    // negative side and the membership offer as the positive one.
                    if (isVip) {
                        setPositiveButton("去清理") { _, _ ->
                            if (isManagePage) return@setPositiveButton
                            // This is reached only when not already on the manage page, so the
                            // manager is never opened on top of itself.
                            KDRouter.service("UNIVideoManagerService").action(context)
                        }.setNegativeButton("取消") { _, _ -> }
                    } else {
                        setNegativeButton("去清理") { _, _ ->
                            if (isManagePage) return@setNegativeButton
                            KDRouter.service("UNIVideoManagerService").action(context)
                        }.setPositiveButton("立即开通") { _, _ ->
                            toVipPage()
                        }

                    }
                }.show()
            // Returns false right after showing the dialog, not after the user chooses, so callers
            // must not wait on the choice.
            return false
        }
    }

    /**
     * 跳转开通会员页面
     */
    fun toVipPage() {
        // Uses the application context, so this can be called without an Activity.
        val context: Context = XYLibrary.app
        val url = VIP_PAGE_URL
        // Network URLs open in the web page helper under the "url" key, and bridge URLs go to the
        // bridge handler. Anything else does nothing.
        if (URLUtil.isNetworkUrl(url)) {
            val param = Bundle()
            param.putString("url", url)
            WDWebPageHelper.openWebPage(context, param)
        } else if (WDBridgeUtil.isBridgeUrl(url)) {
            WDBridgeUtil.handleBridgeUrl(url, BridgePageHandler(context))
        }
    }

    /**
     * The broadcast stays inside the app through LocalBroadcastManager, and extras are copied only
     * when a bundle is given.
     */
    fun sendAction(context: Context = XYLibrary.app, action: String, bundle: Bundle? = null) {
        val intent = Intent(action)
        bundle?.let {
            intent.putExtras(it)
        }
        LocalBroadcastManager.getInstance(context).run {
            sendBroadcast(intent)
        }
    }
}
