package com.fenvolin.videolib.upload;

import org.json.JSONObject;

public interface IUploadCallback {

    /**
     * UploadUtils reports from as -1 for a null, empty or missing path.
     */
    void onFail(int from,Exception e);

    void onProgress(int progress);

    void onComplete(JSONObject jsonObject);
}
