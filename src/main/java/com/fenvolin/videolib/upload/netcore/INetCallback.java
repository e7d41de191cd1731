/*
 * Gets an upload answer from VNet, on the main thread.
 */
package com.fenvolin.videolib.upload.netcore;

import org.json.JSONObject;

public interface INetCallback {
    void onSuccess(JSONObject object);

    void onFail(int code, Exception e);
}
