/*
 * Host app's upload service (Framework.service("fileUpload_service"), not in the repo), small
 * replacement: uploads a video file with its cover to the maker's server through thor
 * (ThorFileUploadService).
 */
package com.fenvolin.jalbelor.network.api;

import android.content.Context;

import com.fenvolin.android.kdnetworkadapter.IUploadCallback;

import java.io.File;
import java.util.Map;

public interface IFileUploadService {
    /**
     * The callback gets, on success, the server's reply as JSON text: {vid, url, thumbnail, uid,
     * scope, verifyState}; on failure the error code and text.
     */
    void uploadVideo(Context context, String scope, File file, Map<String, String> params,
                     IUploadCallback.IUploadVideoCallback callback);
}
