package com.fenvolin.videolib.upload;

import org.json.JSONObject;

public interface IUploadCallback {

    /**
     * UploadUtils reports code as -1 for a null, empty or missing path.
     */
    void onFail(int code,Exception e);

    void onProgress(int progress);

    void onComplete(JSONObject jsonObject);
}
