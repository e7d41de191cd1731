/*
 * The maker's upload SDK (com.jalnelix.android.lib.protocol.upload, not served), small
 * replacement: queries a stored video's address through thor from the maker's server
 * (upload/video.query {scope, vid}); the callbacks run on the main thread.
 */
package com.jalnelix.android.lib.protocol.upload;

import android.content.Context;

import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;

import java.util.HashMap;
import java.util.Map;

public final class WDUpload {

    private static final WDUpload INSTANCE = new WDUpload();

    private WDUpload() {
    }

    public static WDUpload getInstance() {
        return INSTANCE;
    }

    public void queryVideoAsync(Context context, String scope, String vid, final WDUploadQueryCallback callback) {
        Map<String, String> request = new HashMap<>();
        request.put("scope", scope);
        request.put("vid", vid);
        ThorManager.getInstance().executeAPIAsync(ThorBuilder.newThorBuilder()
                .setScope("upload").setName("video.query").setVersion("1.0")
                .setRequest(request).setType(UploadResult.class), new ThorCallback<UploadResult>() {
            @Override
            public void onSuccess(ThorStatus status, UploadResult result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(ThorException e) {
                callback.onError(new UploadException(e.getCode(), e.getDescription()));
            }

            @Override
            public void onFinished() {
                callback.onFinish();
            }
        });
    }
}
