/*
 * Converts the result of a routed video page into one shape for the caller's callback. A bundle
 * that already holds both "status" and "result" is passed through untouched. Otherwise an OK
 * result is rebuilt into a status code plus a string or JSON result. Exceptions are forwarded
 * unchanged.
 */
package com.fenvolin.jalbelor.video.service

import android.app.Activity
import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.fenvolin.lib.router.RouteIntent
import com.fenvolin.lib.router.callback.IRouteResultCallback
import org.json.JSONArray
import org.json.JSONObject

class VideoRouteCallbackWrapper(private val callback: IRouteResultCallback) : IRouteResultCallback {

    override fun onResult(intent: RouteIntent, resultCode: Int, bundle: Bundle?) {
        val result = Bundle()
        // Having both keys means the bundle is already in the converted shape, so it is forwarded
        // with its original result code.
        if (bundle != null && bundle.containsKey("status") && bundle.containsKey("result")) {
            callback.onResult(intent, resultCode, bundle)
            return
        }
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (bundle != null) {
                    result.putInt("status", 0)
                    // A single pick is handed on as the raw "data" string, with status 0.
                    if (bundle.containsKey("data")) { //单选
                        result.putString("result", bundle.getString("data"))
                    } else if (bundle.containsKey("datas")) { //多选
                        // fastjson parses the "datas" string into a list, which org.json wraps as
                        // an object with a "datas" array, so the caller always receives one JSON
                        // string.
                        val items = JSON.parseArray(bundle.getString("datas"))
                        val jo = JSONObject()
                        jo.put("datas", JSONArray(items))
                        result.putString("result", jo.toString())
                    } else {
                        // OK without "data" or "datas" still reports RESULT_OK, but with status -1
                        // and no result.
                        result.putInt("status", -1)
                    }
                } else {
                    result.putInt("status", -1)
                }
                callback.onResult(intent, Activity.RESULT_OK, result)
            }
            Activity.RESULT_CANCELED -> {
                callback.onResult(intent, Activity.RESULT_CANCELED, result)
            }
            else -> {
                // Any code other than OK or canceled is reported as RESULT_FIRST_USER, with an
                // empty bundle.
                callback.onResult(intent, Activity.RESULT_FIRST_USER, result)
            }
        }
    }

    override fun onException(intent: RouteIntent, exception: java.lang.Exception?) {
        callback.onException(intent, exception)
    }
}
