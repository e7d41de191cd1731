/*
 * Gathers the checks and parameter parsing used around the video module. A sub-account gate is
 * driven by remote config. An asynchronous server permission check shows a rules dialog when
 * access is refused. Readers copy route extras into a new VideoContext or into the shared
 * XYVideoConfig fields. The two load methods write global state, so values from one route stay
 * until a later call overwrites them.
 */
package com.fenvolin.jalbelor.video.service

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.fenvolin.lib.appconfig.AppConfigAgent
import com.fenvolin.lib.design.widget.dialog.TextAlertDialog
import com.fenvolin.lib.libxy.XYVideoConfig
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
 * 视频路由辅助类。
 *
 * - 子账号限制校验与视频权限检查。
 * - 解析路由参数，构建视频上下文并加载时长与 gif 配置。
 */
object VideoRouteHelper {
    /**
     * 校验子账号是否被限制使用视频功能。
     *
     * @param context 当前上下文
     * @return 子账号被限制时返回 true（并弹出提示）
     */
    @JvmStatic
    fun checkSubAccount(context: Context): Boolean {
        val unitAccountService = Framework.service("unitAccount_service") as IUnitAccountService
        if (unitAccountService.isSubAccount) {
            // The config value defaults to "0", and only the exact string "1" blocks. Accounts
            // that are not sub-accounts never reach this lookup and always return false.
            val subAccountFlag = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "0", "video", "default", "subAccountFlag")
            if ("1" == subAccountFlag) {
                // The tip text also comes from config, with the built-in message as fallback.
                // Returning true tells the caller to stop.
                context.wdToast(AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "该功能暂未对子账号开放", "video", "default", "subAccountTip"))
                return true
            }
        }
        return false
    }

    /**
     * 校验视频权限；请求失败时按通过处理。
     *
     * @param context 当前上下文
     * @param callback 检查完成后的回调
     */
    @JvmStatic
    fun checkVideo(context: Context, callback: ((Boolean) -> Unit)?) {
        // The request is sent with an empty parameter map.
        val map = HashMap<String, Any>()
        ApiExecManager.getInstance().asyncThorRequest(
            "itemappser",
            "fk.checkVideo",
            "1.0",
            map,
            object : Callback.DefaultCommonCallback<String>() {
                override fun onSuccess(data: String) {
                    val jsonObject = JSON.parseObject(data)
                    // getIntValue gives 0 for a missing pass field, so a response without it
                    // counts as a refusal and shows the dialog.
                    val pass = jsonObject.getIntValue("pass")
                    if (pass == 1) {
                        callback?.invoke(true)
                    } else {
                        val alert = jsonObject.getString("message")
                        val link = jsonObject.getString("forwardUrl")
                        showAlertDialog(context, alert, link)
                        callback?.invoke(false)
                    }
                }

                // A failed request lets the user through, so the check never blocks when the call
                // itself fails.
                override fun onFail(requestError: IRequestError) {
                    callback?.invoke(true)
                }
            }
        )
    }

    /**
     * 展示 alert 弹层；链接为空时打开默认规则页。
     *
     * @param context 当前上下文
     * @param message 展示消息
     * @param link 协议或页面链接
     */
    private fun showAlertDialog(context: Context, message: String, link: String) {
        val builder: TextAlertDialog.Builder = TextAlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton("确定", null)
        builder.setNegativeButton("查看详细规则", DialogInterface.OnClickListener { dialog, which ->
            var url = link
            // A null or empty link falls back to the default rules page.
            if (link.isNullOrEmpty()) {
                url = "https://pages.example/gaia/18243/77b87d3c.html"
            }
            // Bridge URLs go to the bridge handler with this context. Any other URL opens through
            // the web page helper under the url key.
            if (WDBridgeUtil.isBridgeUrl(url)) {
                WDBridgeUtil.handleBridgeUrl(url
                    , BridgePageHandler(context))
            } else {
                val bd = Bundle()
                bd.putString("url", url)
                WDWebPageHelper.openWebPage(context, bd)
            }
        })
        builder.show()
    }

    /**
     * 根据跳转 intent 构建业务上下文。
     *
     * @param intent 启动模块页面的路由意图
     * @return 解析后的业务上下文
     */
    @JvmStatic
    fun buildVideoContext(intent: RouteIntent): VideoContext {
        val context = VideoContext()
        context.vid = intent.getStringExtra("vid")
        // A missing scope falls back to the material directory held in XYVideoConfig.
        context.scope = intent.getStringExtra("scope") ?: XYVideoConfig.materialDir
        context.videoUrl = intent.getStringExtra("videoUrl")
        // Each numeric field first tries a string extra, then getIntExtra with the listed default.
        // For example, "3" gives 3, while a non-numeric "abc" fails toIntOrNull and drops to the
        // int lookup, giving 1 here.
        context.thirdVideoType = intent.getStringExtra("thirdVideoType")?.toIntOrNull() ?: intent.getIntExtra("thirdVideoType", 1)
        context.sourceType = intent.getStringExtra("sourceType")?.toIntOrNull() ?: intent.getIntExtra("sourceType", 2)
        context.selectMode = intent.getStringExtra("selectMode")?.toIntOrNull() ?: intent.getIntExtra("selectMode", 0)
        // A flag is true only when the parsed value is exactly 1. A value of 2, or any other
        // number, gives false.
        context.hideAddVideo = (intent.getStringExtra("hideAddVideo")?.toIntOrNull() ?: intent.getIntExtra("hideAddVideo", 0)) == 1
        context.showAllVideo = (intent.getStringExtra("showAllVideo")?.toIntOrNull() ?: intent.getIntExtra("showAllVideo", 0)) == 1
        context.maxSelectCount = intent.getStringExtra("maxSelectCount")?.toIntOrNull() ?: intent.getIntExtra("maxSelectCount", 3)
        context.finishTitle = intent.getStringExtra("finishTitle") ?: "完成"
        return context
    }

    /**
     * 从路由参数或配置加载视频时长限制（毫秒）。
     *
     * @param intent 启动模块页面的路由意图
     */
    @JvmStatic
    fun loadTimeConfig(intent: RouteIntent) {
        val reader = TimeConfigReader(intent)
        XYVideoConfig.selectMinDurationMs = reader.readDurationMillis("minSelectTime", 2)
        // Presence alone decides the override. A non-numeric minFetchTime still replaces the
        // minSelectTime value with that key's config or 2 s default.
        if (intent.getExtras()?.containsKey("minFetchTime") == true) {
            XYVideoConfig.selectMinDurationMs = reader.readDurationMillis("minFetchTime", 2)
        }
        // The same override rule applies to the maximum, where maxFetchTime wins. With no extra
        // and no config, the result is 180 s, which is 180000 ms.
        XYVideoConfig.selectMaxDurationMs = reader.readDurationMillis("maxSelectTime", 180)
        if (intent.getExtras()?.containsKey("maxFetchTime") == true) {
            XYVideoConfig.selectMaxDurationMs = reader.readDurationMillis("maxFetchTime", 180)
        }
        // Clip and record limits have no override key. Their defaults are 2 s minimum and 10 s
        // maximum.
        XYVideoConfig.editMinDurationMs = reader.readDurationMillis("minClipTime", 2)
        XYVideoConfig.editMaxDurationMs = reader.readDurationMillis("maxClipTime", 10)
        XYVideoConfig.recordMinDurationMs = reader.readDurationMillis("minRecordTime", 2)
        XYVideoConfig.recordMaxDurationMs = reader.readDurationMillis("maxRecordTime", 10)
    }

    /**
     * 从路由参数加载 gif 生成参数。
     *
     * @param intent 启动模块页面的路由意图
     */
    @JvmStatic
    fun loadGifConfig(intent: RouteIntent) {
        // Each value is read through toString, so string and numeric extras both parse. A value
        // such as "2.5" for an int field fails toIntOrNull and gets the default.
        XYVideoConfig.genGif = intent.getExtras()?.get("genGif")?.toString()?.toIntOrNull() ?: 0
        XYVideoConfig.gifFps = intent.getExtras()?.get("gifFps")?.toString()?.toIntOrNull() ?: 10
        // The extra key here is start, not gifStart.
        XYVideoConfig.gifStart = intent.getExtras()?.get("start")?.toString()?.toFloatOrNull() ?: 0.0f
        XYVideoConfig.gifDuration = intent.getExtras()?.get("gifDuration")?.toString()?.toFloatOrNull() ?: 2.0f
        XYVideoConfig.gifWidth = intent.getExtras()?.get("gifWidth")?.toString()?.toIntOrNull() ?: 380
    }

    /**
     * 从路由扩展或默认配置读取视频时长（秒），并换算为毫秒。
     */
    private class TimeConfigReader(private val intent: RouteIntent) {
        /**
         * 读取调用方显式参数，缺失时回退到配置表默认值。
         */
        fun readDurationMillis(key: String, defaultSeconds: Long): Long {
            // Extras are given in whole seconds, so "5" gives 5000 ms. A decimal such as "1.5"
            // fails toLongOrNull and falls through to config.
            val value = intent.getExtras()?.get(key)?.toString()?.toLongOrNull()
            if (value != null) {
                return value * 1000
            }
            // The config lookup uses the same key under video/default, with defaultSeconds as the
            // string fallback.
            val default = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), defaultSeconds.toString(), "video", "default", key)
            // An unparseable config value also ends at defaultSeconds, so the result is always a
            // whole number of seconds times 1000.
            return (default.toLongOrNull() ?: defaultSeconds) * 1000
        }
    }
}
