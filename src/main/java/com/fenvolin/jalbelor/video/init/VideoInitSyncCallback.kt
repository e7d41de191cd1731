/*
 * Turns the result of the video sync request into a call on an XYLibrary.Callback2. A JSON
 * response with "success" true refreshes VideoSpaceManager's count and reports success. A false
 * flag or unparseable JSON reports code -1 with the default network message. A failed request
 * reports the request error's code and the best message it offers.
 */
package com.fenvolin.jalbelor.video.init

import android.text.TextUtils
import com.fenvolin.lib.libxy.XYLibrary
import com.fenvolin.jalbelor.base.util.WDBusinessUtils
import com.fenvolin.jalbelor.network.Callback
import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.video.VideoSpaceManager
import org.json.JSONException
import org.json.JSONObject

class VideoInitSyncCallback(private val syncVideoCallback: XYLibrary.Callback2) : Callback.DefaultCommonCallback<String>() {

    override fun onSuccess(result: String?) {
        try {
            val jsonObject = JSONObject(result)
            val success = jsonObject.optBoolean("success")
            // When success is absent or false, onError is called.
            if (success) {
                // The count is refreshed before syncVideoCallback.onSuccess is called.
                VideoSpaceManager.refreshCount()
                syncVideoCallback.onSuccess()
            } else {
                syncVideoCallback.onError(-1, Throwable("网络似乎存在问题，请检查后重试"))
            }
        } catch (e: JSONException) {
            WDBusinessUtils.dealWithException(e)

            syncVideoCallback.onError(-1, Throwable("网络似乎存在问题，请检查后重试"))
        }

    }

    override fun onFail(requestError: IRequestError?) {
        var errorCode = -1
        var errorMsg = "网络似乎存在问题，请检查后重试"
        // The message is the description if it is non-empty, else errorMsg if that is non-empty,
        // else the default. A null requestError keeps code -1 and the default message.
        if (requestError != null) {
            errorCode = requestError.apiErrorCode
            val description = requestError.description
            val message = requestError.errorMsg
            if (!TextUtils.isEmpty(description)) {
                errorMsg = description
            } else {
                if (!TextUtils.isEmpty(message)) {
                    errorMsg = message
                }
            }
        }

        syncVideoCallback.onError(errorCode, Throwable(errorMsg))
    }
}
