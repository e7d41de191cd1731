/*
 * Plays a recorded or chosen video in a loop and lets the user cut it, upload it or leave. The
 * path arrives as the video_path extra, and the first frame, duration and file size are captured
 * up front for the upload record. Upload runs in stages: a network check and progress dialog, a
 * copy into the save folder on the thread pool, the upload itself, then an optional sync listener,
 * after which the activity returns the upload JSON as its result and finishes. A result from a
 * child activity can replace the path being previewed.
 */
package com.fenvolin.videolib.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenvolin.videolib.Log;
import com.fenvolin.videolib.R;
import com.fenvolin.videolib.VConfig;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.cache.LocalFileCacheUtil;
import com.fenvolin.lib.libxy.preview.model.UploadModel;
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity;
import com.fenvolin.videolib.process.VideoProcessorEntry;
import com.fenvolin.lib.libxy.ext.ExtractVideoInfoUtils;
import com.fenvolin.videolib.process.utils.PictureUtils;
import com.fenvolin.videolib.recorder.BaseRecorderActivity;
import com.fenvolin.videolib.recorder.FileUtils;
import com.fenvolin.videolib.upload.IRequester;
import com.fenvolin.videolib.upload.IUploadCallback;
import com.fenvolin.videolib.upload.NetUtils;
import com.fenvolin.videolib.upload.UploadUtils;
import com.fenvolin.lib.libxy.gallery.utils.VideoExecutors;
import com.fenvolin.videolib.util.VideoUTUtil;
import com.fenvolin.videolib.util.VideoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoPreviewActivity extends BaseRecorderActivity {

    private static final String TAG = VideoPreviewActivity.class.getSimpleName();
    private VideoView video;
    private String videoPath;
    /**
     * Source of the video; "gallery_select" lets back close without confirmation, and the value is
     * also forwarded to the editor.
     */
    private String videoFrom;
    /**
     * Path of the cached first-frame image, stored as the upload record's cover path.
     */
    private String firstFrame;
    private String videoSize;
    private int videoDuration;

    private View cutLayout;
    private View upload;
    private View back;
    /**
     * Handle for the running upload, cancelled in onDestroy.
     */
    private IRequester requester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPath = getIntent().getStringExtra("video_path");
        videoFrom = getIntent().getStringExtra("video_from");
        // Without a path there is nothing to play, so the activity closes at once and the view
        // fields stay null.
        if (TextUtils.isEmpty(videoPath)) {
            finish();
            return;
        }
        // If any step throws, the steps after it are skipped and their fields keep null or 0, and
        // those values then go into the upload record.
        try {
            firstFrame = PictureUtils.saveImageToCache(this,
                    new ExtractVideoInfoUtils(videoPath).extractFrame());
            videoDuration = VideoUtils.getVideoDuration(videoPath);
            videoSize = VideoUtils.getFileSizes(new File(videoPath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        video = findViewById(R.id.video_view);
        video.setVideoPath(videoPath);
        // Restarting on completion makes the preview loop.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                video.start();
            }
        });
        cutLayout = findViewById(R.id.video_cut_layout);
        cutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor on the current path, with the cut-length limits taken from
                // VHelper.
                new VideoProcessorEntry(VideoPreviewActivity.this)
                        .videoPath(videoPath).minDuration(VHelper.minRecordCutDurationMs)
                        .maxDuration(VHelper.maxRecordCutDurationMs)
                        .videoFrom(videoFrom)
                        .start(VideoEditorActivity.class);
            }
        });
        upload = findViewById(R.id.upload);
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, the click ends here before any dialog is shown or playback is
                // changed.
                if (!NetUtils.isNetworkConnected(VideoPreviewActivity.this)) {
                    Toast.makeText(VideoPreviewActivity.this, "网络似乎存在问题，请检查后重试", Toast.LENGTH_LONG).show();
                    return;
                }
                showProgressDialog("正在上传，请稍后...");
                // Playback is paused while the file is copied and uploaded, and it is resumed or
                // restarted on the failure paths.
                if (video != null && video.isPlaying()) {
                    video.pause();
                }
                // The copy runs off the UI thread and reports back on it; on success the copied
                // path is handed to uploadVideo.
                asyncSaveVideoToDCIM(new SaveFileCallback() {
                    @Override
                    public void onSuccess(String uploadVideoPath) {
                        uploadVideo(uploadVideoPath);
                    }

                    @Override
                    public void onFail() {
                        closeProgressDialog();
                        Toast.makeText(VideoPreviewActivity.this, "保存本地失败，请重试！", Toast.LENGTH_LONG).show();
                        if (video != null && !video.isPlaying()) {
                            video.resume();
                        }
                    }
                });
            }
        });

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a gallery pick, back leaves directly; otherwise a non-cancelable dialog,
                // which ignores the back key and outside touches, asks for confirmation and warns
                // that the video must be shot again.
                if ("gallery_select".equals(videoFrom)) {
                    finish();
                } else {
                    new AlertDialog.Builder(VideoPreviewActivity.this).setMessage("确定返回？返回后需要重新拍摄")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).show();
                }
            }
        });
    }

    /**
     * The parameter is the copied path and shadows the field; it is this path that gets cached
     * under the returned vid.
     */
    private void uploadVideo(final String videoPath) {
        requester = UploadUtils.uploadFile(this, videoPath, new IUploadCallback() {
            @Override
            public void onComplete(JSONObject object) {
                Log.d(TAG, "onComplete " + object);
                Toast.makeText(VideoPreviewActivity.this, "上传成功", Toast.LENGTH_SHORT).show();

                // Server fields come from the response through optString, so a missing key becomes
                // an empty string; duration, size and cover path are the values captured in
                // onCreate.
                UploadModel uploadModel = new UploadModel();
                uploadModel.setVid(object.optString("vid"));
                uploadModel.setUid(object.optString("uid"));
                uploadModel.setDuration(String.valueOf(videoDuration));
                uploadModel.setSize(videoSize);
                uploadModel.setCoverUrl(object.optString("thumbnail"));
                uploadModel.setScope(object.optString("scope"));
                uploadModel.setCoverPath(firstFrame);
                LocalFileCacheUtil.getInstance(VideoPreviewActivity.this).putFilePath(uploadModel.getVid(), videoPath);
                // The progress dialog stays open until syncVideo finishes or the sync listener
                // reports back.
                syncVideo(uploadModel, uploadModel.toJson());

                if (VConfig.getInstance().mUploadVideoCallback != null) {
                    VConfig.getInstance().mUploadVideoCallback.onSuccess();
                }
            }

            @Override
            public void onProgress(int progress) {
                Log.d(TAG, "progress " + progress);
            }

            @Override
            public void onFail(int code, Exception e) {
                // On failure the dialog is closed, the configured upload callback receives the
                // code, an upload_video_fail event records the code and message, and playback
                // restarts.
                closeProgressDialog();
                Log.e(TAG, "onFail " + e.getMessage());
                Toast.makeText(VideoPreviewActivity.this, "上传失败，请重试！", Toast.LENGTH_SHORT).show();
                if (VConfig.getInstance().mUploadVideoCallback != null) {
                    VConfig.getInstance().mUploadVideoCallback.onFail(code);
                }
                HashMap<String, String> params = new HashMap<>(2);
                params.put("errorCode", String.valueOf(code));
                params.put("message", e.getMessage());
                VideoUTUtil.commitUt("upload_video_fail", params);

                if (video != null && !video.isPlaying()) {
                    video.start();
                }
            }
        });
    }

    /**
     * 同步短视频信息
     */
    private void syncVideo(UploadModel uploadModel, final String uploadJsonStr) {
        // params goes to the sync listener and paramsUT to the event log; both carry the vid,
        // duration and size.
        Map<String, String> params = new HashMap<>();
        params.put("vid", uploadModel.getVid());
        params.put("uid", uploadModel.getUid());
        params.put("duration", uploadModel.getDuration());
        params.put("size", uploadModel.getSize());
        params.put("cover_url", uploadModel.getCoverUrl());
        params.put("scope", uploadModel.getScope());
        HashMap<String, String> paramsUT = new HashMap<>(4);
        paramsUT.put("vid", uploadModel.getVid());
        paramsUT.put("duration", uploadModel.getDuration());
        paramsUT.put("size", uploadModel.getSize());
        paramsUT.put("coveUrl", uploadModel.getCoverUrl());
        VideoUTUtil.commitUt("upload_video_success", paramsUT);
        // With no sync listener set, the upload alone completes the flow; otherwise finishing
        // waits for the listener, and a sync failure leaves the activity open with the dialog
        // closed and the error message shown.
        if (VConfig.getInstance().mSyncVideoListener == null) {
            setResultFinish(uploadJsonStr);
        } else {
            VConfig.getInstance().mSyncVideoListener.syncVideoInfo(params, new VConfig.SyncVideoCallback() {
                @Override
                public void onSuccess() {
                    setResultFinish(uploadJsonStr);
                }

                @Override
                public void onFail(int code, Throwable e) {
                    closeProgressDialog();
                    Toast.makeText(VideoPreviewActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * 上传之前，将视频复制到保存目录，结果在主线程回调
     */
    private void asyncSaveVideoToDCIM(final SaveFileCallback callback) {
        Runnable saveFile = new Runnable() {
            @Override
            public void run() {
                File file = new File(videoPath);
                // The target is the save folder plus the source file name, so a file with the same
                // name already in that folder becomes the destination of the copy.
                final String uploadPath = FileUtils.getSaveFolder().toString() + File.separator + file.getName();
                // A video already at the target path (compared case-insensitively) is uploaded in
                // place without copying.
                if (!videoPath.equalsIgnoreCase(uploadPath)) {
                    final boolean result = FileUtils.fileCopy(videoPath, uploadPath);
                    if (callback != null) {
                        // Results are posted back to the UI thread because the callbacks show
                        // toasts and start the upload from there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result) {
                                    callback.onSuccess(uploadPath);
                                } else {
                                    callback.onFail();
                                }
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(videoPath);
                            }
                        }
                    });
                }
            }
        };
        VideoExecutors.INSTANCE.getThreadPool().execute(saveFile);
    }

    /**
     * Returns the upload JSON in the data extra of an intent carrying VHelper.UPLOAD_ACTION.
     * finish only schedules the close, so the cache clean-up after it still runs.
     */
    private void setResultFinish(String uploadJsonStr) {
        closeProgressDialog();
        Intent intent = new Intent(VHelper.UPLOAD_ACTION);
        intent.putExtra("data", uploadJsonStr);
        setResult(RESULT_OK, intent);
        finish();
        FileUtils.clearCacheFile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child activity leaves the current preview unchanged.
        if (RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 1000:
                // A result without a video path is passed on to this activity's caller and the
                // preview closes; a null intent keeps the current path and only reloads it.
                if (data != null) {
                    videoPath = data.getStringExtra("video_path");
                    if (TextUtils.isEmpty(videoPath)) {
                        setResult(RESULT_OK, data);
                        finish();
                        return;
                    }
                }
                video.setVideoPath(videoPath);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null only when onCreate returned early because the path was missing.
        if (video != null) {
            video.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (video != null && video.isPlaying()) {
            video.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and asks any running upload to cancel before the activity is torn
        // down.
        if (video != null) {
            video.stopPlayback();
        }
        if (requester != null) {
            requester.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reports the outcome of the pre-upload copy; onSuccess receives the path that should be
     * uploaded.
     */
    interface SaveFileCallback {
        void onSuccess(String videoPath);

        void onFail();
    }
}
