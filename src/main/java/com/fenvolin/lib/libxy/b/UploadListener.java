package com.fenvolin.lib.libxy.b;

import org.json.JSONObject;

public interface UploadListener {
    /**
     * Receives upload progress as an int. Its scale is not fixed here.
     */
    void onStatus(int progress);

    /**
     * 上传成功结束
     *
     * @param json 包含vid,thumbnail,uid,scope。
     */
    void onSuccess(JSONObject json);

    /**
     * 上传出现了错误。
     *
     * @param code  错误码，其中-1码表示文件路径错误。
     * @param error 出现错误的详细信息。
     */
    void onError(int code, Exception error);
}
