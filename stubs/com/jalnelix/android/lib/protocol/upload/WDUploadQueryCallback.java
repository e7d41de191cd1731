/*
 * The maker's upload SDK, small replacement: the callback of WDUpload.queryVideoAsync.
 */
package com.jalnelix.android.lib.protocol.upload;

public interface WDUploadQueryCallback {
    void onSuccess(UploadResult result);

    void onError(UploadException e);

    void onFinish();
}
