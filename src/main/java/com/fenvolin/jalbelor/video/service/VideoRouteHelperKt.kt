/*
 * Helpers that BaseVideoRouteService runs before and while launching a video page. blockSubAccount
 * and checkVideoPermission decide whether the route may go on; the latter asks the server
 * asynchronously and shows a rule dialog on refusal. buildVideoContext turns route extras into a
 * VideoContext. loadDurationConfig and loadGifConfig write limits into shared XYConfig fields,
 * which keep their values until the next route overwrites them.
 */
package com.fenvolin.jalbelor.video.service

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.fenvolin.lib.appconfig.AppConfigAgent
import com.fenvolin.lib.design.widget.dialog.TextAlertDialog
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.lib.router.RouteIntent
import com.fenvolin.jalbelor.account.api.IUnitAccountService
import com.fenvolin.jalbelor.base.util.WDWebPageHelper
import com.fenvolin.jalbelor.hybrid.bridge.BridgePageHandler
import com.fenvolin.jalbelor.hybrid.util.WDBridgeUtil
import com.fenvolin.jalbelor.network.ApiExecManager
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.wdkot.core.wdToast
import com.qualator.framework.Framework

/**
 * 显示视频弹窗规则
 */
internal fun showRuleDialog(context: Context, message: String, url: String) {
    showAlertDialog(context, message, url)
}

/**
 * 屏蔽子账号
 */
fun blockSubAccount(context: Context): Boolean {
    // Blocks only for a sub-account when the remote flag video/default/subAccountFlag is exactly
    // "1"; the flag defaults to "0", so with no config nothing is blocked.
    val unitAccountService = Framework.service("unitAccount_service") as IUnitAccountService
    if (unitAccountService.isSubAccount &&
            ("1" == AppConfigAgent.getConfigParamsByDefault(
                    Framework.appContext(), "0", "video", "default", "subAccountFlag"))) {
        val message = AppConfigAgent.getConfigParamsByDefault(
                Framework.appContext(), "该功能暂未对子账号开放", "video", "default", "subAccountTip")
        context.wdToast(message)
        return true
    }
    return false
}

/**
 * 检查是否有权限访问视频
 */
internal fun checkVideoPermission(context: Context, callback: ((isPass: Boolean) -> Unit)?) {
    val param = HashMap<String, Any>()
    // An empty parameter map is sent. The answer arrives later through this callback, so callers
    // must continue inside it.
    ApiExecManager.getInstance().asyncThorRequest("itemappser", "fk.checkVideo", "1.0", param, object : Callback.DefaultCommonCallback<String>() {
        override fun onSuccess(result: String) {
            val json = JSON.parseObject(result)
            // A missing "pass" reads as 0, so only an explicit 1 passes; otherwise the dialog
            // shows the server message and link, each blank when absent.
            if (json.getIntValue("pass") == 1) {
                callback?.invoke(true)
            } else {
                val message = json.getString("message") ?: ""
                val forwardUrl = json.getString("forwardUrl") ?: ""
                showRuleDialog(context, message, forwardUrl)
                callback?.invoke(false)
            }
        }

        override fun onFail(requestError: IRequestError) {
            // A failed request reports true, so network errors let the route continue.
            callback?.invoke(true)
        }
    })
}

private fun showAlertDialog(context: Context, message: String, url: String) {
    TextAlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton("确定", null)
            .setNegativeButton("查看详细规则") { _, _ ->
                val urlTrue = if (TextUtils.isEmpty(url)) "https://rules.example/video/rule.html" else url
                if (WDBridgeUtil.isBridgeUrl(urlTrue)) {
                    WDBridgeUtil.handleBridgeUrl(urlTrue, BridgePageHandler(context))
                } else {
                    val bundle = Bundle()
                    bundle.putString("url", urlTrue)
                    WDWebPageHelper.openWebPage(context, bundle)
                }
            }
            .show()
}

/**
 * Each string extra is parsed as an integer first; when it is absent or not a number, the int
 * extra of the same key with its default is used. For example, "maxSelectCount"="5" gives 5, while
 * "abc" gives the int extra or 3. saveVideo and cover keep their constructor defaults.
 */
fun buildVideoContext(routeIntent: RouteIntent): VideoContext {
    val videoContext = VideoContext()
    videoContext.vid = routeIntent.getStringExtra("vid")
    videoContext.scope = routeIntent.getStringExtra("scope") ?: XYConfig.scope

    videoContext.videoUrl = routeIntent.getStringExtra("videoUrl")

    videoContext.thirdVideoType = (routeIntent.getStringExtra("thirdVideoType")?.toIntOrNull()
            ?: routeIntent.getIntExtra("thirdVideoType", 1))

    videoContext.sourceType = (routeIntent.getStringExtra("sourceType")?.toIntOrNull()
            ?: routeIntent.getIntExtra("sourceType", 2))

    videoContext.selectMode = (routeIntent.getStringExtra("selectMode")?.toIntOrNull()
            ?: routeIntent.getIntExtra("selectMode", 0))

    // Flags are true only for the value 1, so an absent "showAllVideo" gives false here, while the
    // constructor default is true.
    videoContext.hideAddVideo = ((routeIntent.getStringExtra("hideAddVideo")?.toIntOrNull()
            ?: routeIntent.getIntExtra("hideAddVideo", 0)) == 1)

    videoContext.showAllVideo = ((routeIntent.getStringExtra("showAllVideo")?.toIntOrNull()
            ?: routeIntent.getIntExtra("showAllVideo", 0)) == 1)
    videoContext.maxSelectCount = (routeIntent.getStringExtra("maxSelectCount")?.toIntOrNull()
            ?: routeIntent.getIntExtra("maxSelectCount", 3))
    videoContext.finishTitle = routeIntent.getStringExtra("finishTitle") ?: "完成"
    videoContext.serviceType = (routeIntent.getStringExtra("serviceType")?.toIntOrNull()
            ?: routeIntent.getIntExtra("serviceType", 0))
    return videoContext
}

/**
 * 视频时长限制读取规则
 */
internal fun loadDurationConfig(routeIntent: RouteIntent) {
    // 获取单位：秒，默认：秒
    fun durationInMs(name: String, default: Long) =
            ((routeIntent.extras?.get(name)?.toString()?.toLongOrNull()
                    ?: AppConfigAgent.getConfigParamsByDefault(
                            Framework.appContext(), default.toString(), "video", "default", name)
                            .toLongOrNull() ?: default) * 1000L)

    // Each limit is looked up first as an intent extra, then in remote config under video/default
    // with the same key, then as the given default in seconds, and is then multiplied by 1000; "5"
    // gives 5000 ms. A present "minFetchTime" or "maxFetchTime" key replaces the select value,
    // even when that key's value fails to parse.
    XYConfig.selectMinDurationMs = durationInMs("minSelectTime", default = 2)
    if (routeIntent.extras?.containsKey("minFetchTime") == true) {
        XYConfig.selectMinDurationMs = durationInMs("minFetchTime", default = 2)
    }
    XYConfig.selectMaxDurationMs = durationInMs("maxSelectTime", default = 180)
    if (routeIntent.extras?.containsKey("maxFetchTime") == true) {
        XYConfig.selectMaxDurationMs = durationInMs("maxFetchTime", default = 180)
    }
    XYConfig.editMinDurationMs = durationInMs("minClipTime", default = 2)
    XYConfig.editMaxDurationMs = durationInMs("maxClipTime", default = 10)
    XYConfig.recordMinDurationMs = durationInMs("minRecordTime", default = 2)
    XYConfig.recordMaxDurationMs = durationInMs("maxRecordTime", default = 10)
}

/**
 * Values are read through toString, so string and numeric extras both parse. "start" feeds
 * gifStart, and absent or unparsable values give 0, 10, 0, 2 and 380.
 */
internal fun loadGifConfig(routeIntent: RouteIntent) {
    XYConfig.genGif = routeIntent.extras?.get("genGif")?.toString()?.toIntOrNull() ?: 0
    XYConfig.gifFps = routeIntent.extras?.get("gifFps")?.toString()?.toIntOrNull() ?: 10
    XYConfig.gifStart = routeIntent.extras?.get("start")?.toString()?.toFloatOrNull() ?: 0f
    XYConfig.gifDuration = routeIntent.extras?.get("gifDuration")?.toString()?.toFloatOrNull() ?: 2f
    XYConfig.gifWidth = routeIntent.extras?.get("gifWidth")?.toString()?.toIntOrNull() ?: 380
}
