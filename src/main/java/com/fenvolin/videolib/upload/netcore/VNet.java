/*
 * parseResponse reads the body once, closes the response in every case, then posts exactly one
 * callback to the main thread through NetUtil.
 */
package com.fenvolin.videolib.upload.netcore;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * Reads an upload answer, {"status":{"code":0,"message":".."},"result":{..}}, and reports it on
 * the main thread: the result on code 0, else the code (or the HTTP status) and the message.
 */
public class VNet {
    public static void parseResponse(Response response, final INetCallback callback) {
        int code;
        String message;
        JSONObject result = null;
        try {
            String body = response.body() == null ? "" : response.body().string();
            if (response.isSuccessful()) {
                JSONObject json = new JSONObject(body);
                JSONObject status = json.optJSONObject("status");
                // A missing status or code becomes -1, so the call fails.
                code = status == null ? -1 : status.optInt("code", -1);
                message = status == null ? "no status" : status.optString("message");
                result = json.optJSONObject("result");
            } else {
                code = response.code();
                // e.g. a 404 fails with code 404 and the raw body as its message.
                message = body;
            }
        } catch (Exception e) {
            // Unparsable JSON or a failed body read also ends as -1, with the exception's text as
            // the message.
            code = -1;
            message = String.valueOf(e);
        } finally {
            // Closing here releases the connection even when parsing throws.
            response.close();
        }
        final int failCode = code;
        final String failMessage = message;
        // On success with no result, the callback gets an empty object rather than null.
        final JSONObject data = result == null ? new JSONObject() : result;
        NetUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (failCode == 0) {
                    callback.onSuccess(data);
                } else {
                    callback.onFail(failCode, new IOException(failMessage));
                }
            }
        });
    }
}
