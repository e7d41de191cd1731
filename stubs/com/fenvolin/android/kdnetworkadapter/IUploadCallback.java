/*
 * Host app's network adapter (com.fenvolin.android.kdnetworkadapter, not in the repo), small
 * replacement: the callback of IFileUploadService.uploadVideo.
 */
package com.fenvolin.android.kdnetworkadapter;

public interface IUploadCallback {

    interface IUploadVideoCallback {
        void onSuccess(String result);

        void onError(String code, String message);
    }
}
