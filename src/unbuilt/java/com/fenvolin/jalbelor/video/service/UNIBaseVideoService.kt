/*
 * Base route service for video pages. process first applies the sub-account block. For an Activity
 * context only, it then runs the server-side video permission check, and doProcess is called only
 * after both pass. doProcess fills the global duration and GIF settings, puts a VideoContext into
 * the route extras and merges the subclass bundle. It then opens the page named by
 * videoServicePage, with results adapted by VideoRouteCallbackWrapper.
 */
package com.fenvolin.jalbelor.video.service

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.fenvolin.lib.router.KDRouter
import com.fenvolin.lib.router.RouteIntent
import com.fenvolin.lib.router.callback.IRouteResultCallback
import com.fenvolin.lib.router.service.IRouteService

abstract class UNIBaseVideoService : IRouteService {

    override fun process(context: Context, routeIntent: RouteIntent, callback: IRouteResultCallback) {
        if (subAccountInterceptor(context)) {
            // Blocked sub-accounts get RESULT_CANCELED with a null bundle; subAccountInterceptor
            // has already shown the toast.
            callback.onResult(routeIntent, Activity.RESULT_CANCELED, null)
            return
        }
        val act = context as? Activity
        if (act != null) {
            // activity 才检查权限
            checkVideoAbility(context) {
                if (it) {
                    doProcess(context, routeIntent, callback)
                } else {
                    callback.onResult(routeIntent, Activity.RESULT_CANCELED, null)
                }
            }
        } else {
            // Non-Activity contexts skip the permission request entirely and go straight to
            // routing.
            doProcess(context, routeIntent, callback)
        }
    }

    abstract fun videoServicePage(): String

    /**
     * 视频处理的真实逻辑
     *
     * @param context
     * @param routeIntent
     * @param callback
     */
    private fun doProcess(context: Context, routeIntent: RouteIntent, callback: IRouteResultCallback) {
        // 全局配置: 时长
        initVideoTimesConfig(routeIntent)
        // 全局配置: Gif
        initVideoGifConfig(routeIntent)

        // 构建视频参数对象
        val vContext = initVideoContext(routeIntent)
        // 对param进行封装
        val bundle = routeIntent.extras ?: Bundle()
        // The caller's extras, or a new bundle when there are none, carry vContext alongside the
        // original parameters.
        bundle.putParcelable("vContext", vContext)
        // 子类扩展
        subBundle(routeIntent)?.let {
            // Subclass entries are merged last, so they overwrite keys of the same name, including
            // vContext.
            bundle.putAll(it)
        }
        // 路由
        KDRouter.activity(videoServicePage()).putExtras(bundle).setCallback(VideoRouteCallbackWrapper(callback)).action(context, routeIntent.requestCode)
    }

    /**
     * 子类扩展
     *
     * @param routeIntent
     * @return
     */
    protected open fun subBundle(routeIntent: RouteIntent): Bundle? {
        return null
    }
}
