/*
 * Gates and launches a video page through the router. process first cancels the route with
 * RESULT_CANCELED when blockSubAccount is true. An Activity context then waits for the
 * asynchronous checkVideoPermission answer, while any other context goes straight to doProcess.
 * doProcess writes duration and GIF limits into XYConfig and puts a VideoContext plus any subclass
 * extras into the bundle. It then routes to the page named by videoServicePage, with the caller's
 * callback wrapped.
 */
package com.fenvolin.jalbelor.video.service

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.fenvolin.lib.router.KDRouter
import com.fenvolin.lib.router.RouteIntent
import com.fenvolin.lib.router.callback.IRouteResultCallback
import com.fenvolin.lib.router.service.IRouteService

/**
 * 视频路由服务基类，子类提供要跳转的视频页面
 */
abstract class BaseVideoRouteService : IRouteService {
    override fun process(context: Context, routeIntent: RouteIntent, callback: IRouteResultCallback) {
        if (blockSubAccount(context)) {
            callback.onResult(routeIntent, Activity.RESULT_CANCELED, null)
            return
        }
        if (context is Activity) {
            checkVideoPermission(context) {
                if (it) {
                    doProcess(context, routeIntent, callback)
                } else {
                    callback.onResult(routeIntent, Activity.RESULT_CANCELED, null)
                }
            }
        } else {
            doProcess(context, routeIntent, callback)
        }
    }

    private fun doProcess(context: Context, routeIntent: RouteIntent, callback: IRouteResultCallback) {
        loadDurationConfig(routeIntent)
        loadGifConfig(routeIntent)
        val vContext = buildVideoContext(routeIntent)
        var bundle = routeIntent.extras
        bundle = bundle ?: Bundle()
        // Keys from subBundle are added after "vContext", so a subclass key named "vContext"
        // replaces this one.
        bundle.putParcelable("vContext", vContext)
        val subBundle = subBundle(routeIntent)
        subBundle?.let { bundle.putAll(it) }
        val videoCallback = VideoRouteCallbackWrapper(callback)
        val kdRouter = KDRouter.activity(videoServicePage())
        kdRouter.putExtras(bundle)
                .setCallback(videoCallback)
                .action(context, routeIntent.requestCode)
    }

    protected open fun subBundle(routeIntent: RouteIntent): Bundle? {
        return null
    }

    abstract fun videoServicePage(): String
}
