/*
 * Adapts results from a routed page into a Bundle with an integer status and a string result
 * before handing it to the wrapped callback. Results that already carry both keys pass through
 * untouched. Exceptions are forwarded unchanged.
 */
package com.fenvolin.jalbelor.video.service

import android.app.Activity
import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.fenvolin.lib.router.RouteIntent
import com.fenvolin.lib.router.callback.IRouteResultCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * 结果回调包装器。
 *
 * 将路由页面的返回结果转换为统一的 status/result 格式后交给原回调；
 * 已是统一格式的结果直接透传。
 */
class ResultCallbackWrapper(private val delegate: IRouteResultCallback) : IRouteResultCallback {
    /**
     * 已含 status 与 result 的结果直接透传，否则按返回码转换。
     *
     * @param routeIntent 启动页面使用的模块路由意图
     * @param resultCode 模块返回码
     * @param result 模块返回的数据包
     */
    override fun onResult(routeIntent: RouteIntent, resultCode: Int, result: Bundle?) {
        // This bundle starts empty. For cancelled and other result codes it reaches the delegate
        // with neither status nor result.
        val bundle = Bundle()
        // Both keys must be present, so a bundle with only status is still rebuilt. Only this path
        // keeps the caller's original resultCode.
        if (result?.containsKey("status") == true && result.containsKey("result")) {
            delegate.onResult(routeIntent, resultCode, result)
            return
        }

        when (resultCode) {
            // RESULT_OK：页面正常返回；status 为 0 表示取到数据，-1 表示没有可用数据
            Activity.RESULT_OK -> {
                if (result != null) {
                    bundle.putInt("status", 0)
                    when {
                        // 单个数据直接作为 result
                        result.containsKey("data") -> bundle.putString("result", result.getString("data"))
                        // datas 数组包装为 {"datas": [...]}
                        result.containsKey("datas") -> {
                            // datas is read as a JSON array string and wrapped. For example,
                            // "[1,2]" becomes {"datas":[1,2]}.
                            val datas = JSON.parseArray(result.getString("datas"))
                            val jo = JSONObject()
                            jo.put("datas", JSONArray(datas))
                            bundle.putString("result", jo.toString())
                        }
                        else -> bundle.putInt("status", -1)
                    }
                } else {
                    // A null bundle ends as status -1 with no result, the same as a bundle that
                    // has neither data nor datas.
                    bundle.putInt("status", -1)
                }
                delegate.onResult(routeIntent, Activity.RESULT_OK, bundle)
            }
            Activity.RESULT_CANCELED -> {
                delegate.onResult(routeIntent, Activity.RESULT_CANCELED, bundle)
            }
            else -> {
                // Any code other than OK or CANCELED collapses to RESULT_FIRST_USER, so the
                // delegate never sees the exact value.
                delegate.onResult(routeIntent, Activity.RESULT_FIRST_USER, bundle)
            }
        }
    }

    /**
     * 异常直接转交原回调。
     *
     * @param routeIntent 启动页面使用的模块路由意图
     * @param e 附加异常
     */
    override fun onException(routeIntent: RouteIntent, e: Exception?) {
        delegate.onException(routeIntent, e)
    }
}
