/*
 * Shared helpers for the video route services. They provide a sub-account gate driven by remote
 * app config, and an asynchronous permission check that shows a rules dialog on refusal. Readers
 * turn route extras into a VideoContext and into global duration and GIF settings on
 * XYVideoConfig. The constants are the integer codes callers pass in route extras. Because the
 * XYVideoConfig fields are global, each route call overwrites what the previous one set.
 * UNIBaseVideoService runs both config readers before it builds the VideoContext.
 */
package com.fenvolin.jalbelor.video.service

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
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

const val SDK_VD = 0 //视裂
const val SDK_TC = 1 //腾讯

// ======================== Service功能类型 ====================
const val SERVICE_SELECT = 1     // 视频选择页面
const val SERVICE_RECORD= 2      // 录制页
const val SERVICE_PARSE = 3      // 视频解析页
const val SERVICE_EDIT = 4       // 视频编辑页

// ======================== 选择页面多选模式 ======================
const val SELECT_MODE_SINGLE = 0  // 单选
const val SELECT_MODE_MULTI = 1  // 多选模式

/**
 * 多选最大值: 默认为3
 */
const val SELECT_LIMIT_DEFAULT = 3

// ======================= 第三方视频 ===================
const val THIRD_VIDEO_TYPE_STORE = 1       // 店铺视频开通，取店铺链接
const val THIRD_VIDEO_TYPE_ALL = 2         // 店铺没开通，取全部视频链接


// ======================== 选择页面信息标签 =========================
const val CENTER_HEAD_SHOW = 0 // 导入按钮标签显示
const val CENTER_HEAD_HIDE = 1 // 导入按钮标签隐藏


// =========================控制选择页面显示哪些视频 ======================
const val CENTER_PASS_ONLY = 0   // 只显示审核通过的视频
const val CENTER_ALL_VIDEO = 1   // 显示所有视频, 包含草稿、审核中、审核驳回的


// ========================录制页面可接受视频类型 ==========================
const val ACCEPT_TYPE_NONE = 1    //不接收第三方视频item
const val ACCEPT_TYPE_ALL = 2     //接收所有第三方视频item
const val ACCEPT_TYPE_PASS = 3    //只接收审核通过的视频item
const val ACCEPT_TYPE_LOCAL = 99  //只接收本地视频

// ================== 设置视频片段限制参数 ===================
private const val MIN_TIME_MS = 2L // 最小2s
private const val MAX_SELECT_TIME_MS = 180L // 选择器最大时长
private const val MAX_TIME_MS = 10L // 最大10s；

/**
 * These are the fallbacks initVideoGifConfig uses when a route extra is absent or unparsable.
 */
private const val GIF_ENABLE = 0 // gif功能配置
private const val GIF_FPS = 10 // gif帧率
private const val GIF_START = 0.0f // gif开始时间
private const val GIF_DURATION = 2.0f // gif时长
private const val GIF_WIDTH = 380 // gif的宽度

fun subAccountInterceptor(context: Context): Boolean {
    val service = Framework.service("unitAccount_service") as IUnitAccountService
    if (service.isSubAccount) {// 子账号
        // The config value must be exactly "1" to block; the default "0" lets sub-accounts
        // through.
        var intercept = "1" == AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "0", "video", "default", "subAccountFlag")
        if (intercept) {// 有拦截开关
            var tip = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "该功能暂未对子账号开放", "video", "default", "subAccountTip")
            // The tip text also comes from config, with a built-in message as its default.
            context.wdToast(tip)
            return true
        } else {// 没有拦截开关
            return false
        }
    } else {// 非子账号
        return false
    }
}

/**
 * 检查用户是否有发布视频的权限的前置请求接口
 */
fun checkVideoAbility(context: Context, callback: ((Boolean) -> Unit)?) {
    val params = HashMap<String, Any>()
    // The request carries no parameters, and its answer reaches callback asynchronously through
    // one of the two overrides below.
    ApiExecManager.getInstance().asyncThorRequest("itemappser", "fk.checkVideo", "1.0", params, object : Callback.DefaultCommonCallback<String>() {
        // A failed request counts as permission granted, so network errors do not stop the video
        // flow.
        override fun onFail(requestError: IRequestError) {
            callback?.invoke(true)
        }

        override fun onSuccess(result: String) {
            val resultObj = JSON.parseObject(result)
            // fastjson's getIntValue gives 0 for a missing "pass", so any response without pass
            // equal to 1 is treated as a refusal.
            if (resultObj.getIntValue("pass") == 1) {
                callback?.invoke(true)
            } else {
                val msg = resultObj.getString("message")
                val forwardUrl = resultObj.getString("forwardUrl")
                // The dialog is shown before the callback reports false, using the server's
                // message and forward link.
                showNoVideoDlg(context, msg, forwardUrl)
                callback?.invoke(false)
            }
        }
    })
}

/**
 * The negative button opens the rules page: a built-in page when forwardUrl is empty, otherwise
 * forwardUrl itself. A bridge URL is handed to the bridge handler and anything else opens as a web
 * page. The positive button has no action.
 */
private fun showNoVideoDlg(ctx: Context, msg: String, forwardUrl: String) {
    TextAlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("确定", null).setNegativeButton("查看详细规则", DialogInterface.OnClickListener { _, _ ->
        var url = if (TextUtils.isEmpty(forwardUrl)) "https://pages.example/rules/video.html" else forwardUrl

        if (WDBridgeUtil.isBridgeUrl(url)) {
            WDBridgeUtil.handleBridgeUrl(url, BridgePageHandler(ctx))
        } else {
            var extraBundle = Bundle()
            extraBundle.putString("url", url)
            WDWebPageHelper.openWebPage(ctx, extraBundle)
        }
    }).show()
}

/**
 * 初始化视频参数
 *
 * @param routeIntent
 * @return
 */
fun initVideoContext(routeIntent: RouteIntent): VideoContext {
    // For each int option, a string extra parsed with toIntOrNull is tried first, then the int
    // extra, then the default. For example, selectMode "1" gives 1, while "x" gives getIntExtra's
    // value or SELECT_MODE_SINGLE. hideAddVideo and showAllVideo become true only for
    // CENTER_HEAD_HIDE and CENTER_ALL_VIDEO.
    val vContext = VideoContext()
    vContext.vid = routeIntent.getStringExtra("vid")
    // 业务场景
    vContext.scope = routeIntent.getStringExtra("scope") ?: XYVideoConfig.scope
    // 视频地址
    vContext.videoUrl = routeIntent.getStringExtra("videoUrl")
    routeIntent.getStringExtra("videoUrl")
    // 第三方类型
    vContext.thirdVideoType = routeIntent.getStringExtra("thirdVideoType")?.toIntOrNull() ?: routeIntent.getIntExtra("thirdVideoType", THIRD_VIDEO_TYPE_STORE)
    // item type
    vContext.sourceType = routeIntent.getStringExtra("sourceType")?.toIntOrNull() ?: routeIntent.getIntExtra("sourceType", ACCEPT_TYPE_ALL)
    // 选择模式
    vContext.selectMode = routeIntent.getStringExtra("selectMode")?.toIntOrNull() ?: routeIntent.getIntExtra("selectMode", SELECT_MODE_SINGLE)
    // 是否隐藏第三方视频引导
    vContext.hideAddVideo = (routeIntent.getStringExtra("hideAddVideo")?.toIntOrNull() ?: routeIntent.getIntExtra("hideAddVideo", CENTER_HEAD_SHOW)) == CENTER_HEAD_HIDE
    // 是否显示全部视频
    vContext.showAllVideo = (routeIntent.getStringExtra("showAllVideo")?.toIntOrNull() ?: routeIntent.getIntExtra("showAllVideo", CENTER_PASS_ONLY)) == CENTER_ALL_VIDEO
    // 最大可选视频个数
    vContext.maxSelectCount = routeIntent.getStringExtra("maxSelectCount")?.toIntOrNull() ?: routeIntent.getIntExtra("maxSelectCount", SELECT_LIMIT_DEFAULT)
    // 选择页面的完成按钮名称
    vContext.finishTitle = routeIntent.getStringExtra("finishTitle") ?: "完成"

    return vContext
}

/**
 *  初始化视频时长
 */
fun initVideoTimesConfig(routeIntent: RouteIntent) {
    /**
     * 读取时长参数（秒），优先取路由参数，其次取配置，返回毫秒
     *
     * @param name
     * @param defaultValue
     * @return
     */
    fun getVideoParamByName(name: String, defaultValue: Long): Long {
        // Any extra type is read through toString, so both "5" and 5 parse to 5 seconds. A
        // non-integer such as "2.5" fails toLongOrNull and falls back to config.
        val valueStr = routeIntent.extras?.get(name)?.toString()
        var value = valueStr?.toLongOrNull()
        return if (value != null) {
            value * 1000
        } else {
            // Config is looked up under the same name as the route key, also in seconds, and an
            // unparsable value falls back to defaultValue. For example, with no maxClipTime extra
            // and no config, the result is 10 * 1000 = 10000 ms.
            val defaultStr = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), defaultValue.toString(), "video", "default", name)
            value = defaultStr.toLongOrNull() ?: defaultValue
            value * 1000
        }
    }

    /**
     * 选择时长
     */
    XYVideoConfig.selectMinDurationMs = getVideoParamByName("minSelectTime", MIN_TIME_MS)
    // minFetchTime >  minSelectTime
    if (routeIntent.extras?.containsKey("minFetchTime") == true) {
        // A present minFetchTime replaces the minSelectTime result. If it is present but
        // unparsable, the config or default for minFetchTime is used, not the minSelectTime value.
        XYVideoConfig.selectMinDurationMs = getVideoParamByName("minFetchTime", MIN_TIME_MS)
    }
    XYVideoConfig.selectMaxDurationMs = getVideoParamByName("maxSelectTime", MAX_SELECT_TIME_MS)
    // maxFetchTime >  maxSelectTime
    if (routeIntent.extras?.containsKey("maxFetchTime") == true) {
        // The same override rule applies here, with maxFetchTime taking precedence over
        // maxSelectTime.
        XYVideoConfig.selectMaxDurationMs = getVideoParamByName("maxFetchTime", MAX_SELECT_TIME_MS)
    }
    /**
     * 剪辑时长
     */
    XYVideoConfig.editMinDurationMs = getVideoParamByName("minClipTime", MIN_TIME_MS)
    // Clip and record ranges share the 2 s minimum but default to a 10 s maximum, against 180 s
    // for selection.
    XYVideoConfig.editMaxDurationMs = getVideoParamByName("maxClipTime", MAX_TIME_MS)
    /**
     * 拍摄时长
     */
    XYVideoConfig.recordMinDurationMs = getVideoParamByName("minRecordTime", MIN_TIME_MS)
    XYVideoConfig.recordMaxDurationMs = getVideoParamByName("maxRecordTime", MAX_TIME_MS)
}

/**
 * 初始化Gif配置
 */
fun initVideoGifConfig(routeIntent: RouteIntent) {
    // 设置gif相关配置
    XYVideoConfig.genGif = routeIntent.extras?.get("genGif")?.toString()?.toIntOrNull() ?: GIF_ENABLE
    // Unlike the durations, GIF values have no config lookup: an absent or unparsable extra goes
    // straight to its constant.
    XYVideoConfig.gifFps = routeIntent.extras?.get("gifFps")?.toString()?.toIntOrNull()
            ?: GIF_FPS
    // The start time is read from the extra named "start", not from one prefixed with gif.
    XYVideoConfig.gifStart = routeIntent.extras?.get("start")?.toString()?.toFloatOrNull()
            ?: GIF_START
    XYVideoConfig.gifDuration = routeIntent.extras?.get("gifDuration")?.toString()?.toFloatOrNull()
            ?: GIF_DURATION
    XYVideoConfig.gifWidth = routeIntent.extras?.get("gifWidth")?.toString()?.toIntOrNull()
            ?: GIF_WIDTH
}
