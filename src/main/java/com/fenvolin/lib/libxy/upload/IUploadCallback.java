/*
 * Receives an upload's final JSON result, or an error code with its exception, plus progress
 * updates.
 */
package com.fenvolin.lib.libxy.upload;

import org.json.JSONObject;

public interface IUploadCallback {

    void onComplete(JSONObject jobj);

    void onFail(int errorCode, Exception e);

    void onProgress(int progress);

}
