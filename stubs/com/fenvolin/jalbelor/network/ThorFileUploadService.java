/*
 * Host app's upload service (Framework.service("fileUpload_service"), not in the repo), small
 * replacement: reads the video file, takes its first frame as the cover (the platform's
 * MediaMetadataRetriever, JPEG), and sends both through thor to the maker's server
 * (upload/video.upload {scope, fileName, video, cover, params}, file contents in Base64). The
 * server keeps them and the video enters review.
 */
package com.fenvolin.jalbelor.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.fenvolin.android.kdnetworkadapter.IUploadCallback;
import com.fenvolin.jalbelor.network.api.IFileUploadService;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class ThorFileUploadService implements IFileUploadService {

    private static final int UPLOAD_TIMEOUT_MS = 60000;

    @Override
    public void uploadVideo(Context context, String scope, File file, Map<String, String> params,
                            IUploadCallback.IUploadVideoCallback callback) {
        VExecutorManager.INSTANCE.io().execute(() -> {
            byte[] video;
            try {
                video = Files.readAllBytes(file.toPath());
            } catch (IOException | RuntimeException e) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError("-1", "文件读取失败 " + file));
                return;
            }
            Map<String, Object> request = new HashMap<>();
            request.put("scope", scope);
            request.put("fileName", file.getName());
            request.put("video", Base64.encodeToString(video, Base64.NO_WRAP));
            byte[] cover = cover(file);
            if (cover != null) {
                request.put("cover", Base64.encodeToString(cover, Base64.NO_WRAP));
            }
            request.put("params", params != null ? new HashMap<>(params) : new HashMap<>());
            ThorManager.getInstance().executeAPIAsync(ThorBuilder.newThorBuilder()
                    .setScope("upload").setName("video.upload").setVersion("1.0")
                    .setTimeout(UPLOAD_TIMEOUT_MS).setRequest(request).setType(String.class),
                    new ThorCallback<String>() {
                        @Override
                        public void onSuccess(ThorStatus status, String result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(ThorException e) {
                            callback.onError(String.valueOf(e.getCode()), e.getDescription());
                        }
                    });
        });
    }

    /** The first frame as JPEG, or null when the platform cannot give one. */
    private static byte[] cover(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return out.toByteArray();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing held
            }
        }
    }
}
