/*
 * Runs a single-request upload of a whole file on the executor supplied by AbstractRequester. It
 * wraps the caller's callback to log each event and turn byte counts into percentages. cancel is
 * sticky: it stops the current task and makes every later startUpload fail at once with code -1.
 */
package com.fenvolin.videolib.upload;

import com.fenvolin.videolib.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * 整体上传 控制
 */

public class WholeRequester extends AbstractRequester {
    private static final String TAG = "V_Upload";
    /**
     * Once set it is never cleared, so this requester cannot upload again.
     */
    private boolean cancel;
    private File file;
    private WholeUploadTask currentTask;

    public WholeRequester(File file){
        this.file=file;
    }
    public void startUpload(final IUploadCallback callback) {
        if (cancel) {
            Log.w(TAG, "当前上传已被取消！");
            callback.onFail(-1, new Exception("当前上传已被取消"));
            return;
        }
        Log.d(TAG, "开始上传 当前文件信息: " + file.getPath() + " \nlength=" +file.length());

        currentTask = new WholeUploadTask(file, new IUploadCallback() {
            @Override
            public void onComplete(JSONObject object) {
                if (callback != null) {
                    callback.onComplete(object);
                }
                Log.d(TAG, "文件上传成功：\n" + object);
            }

            @Override
            public void onProgress(int uploadLen) {
                if (callback != null) {
                    // 100L forces long arithmetic so uploadLen*100 cannot overflow int; for
                    // example, 512000 of 2048000 bytes gives 25.
                    int progress= (int) (uploadLen*100L/file.length());
                    callback.onProgress(progress);
                    Log.d(TAG, "文件上传ing... " +
                            "当前上传uploadLen " + uploadLen
                            + " progress "+progress);
                }
            }

            @Override
            public void onFail(int errorCode,Exception e) {
                Log.e(TAG, "文件上传失败！: " + e.getMessage());
                if (callback != null) {
                    callback.onFail(errorCode,e);
                }
            }
        });
            // Runs asynchronously, so startUpload returns before the upload finishes.
            getExecutor().execute(currentTask);
    }
    @Override
    public void cancel() {
        cancel=true;
        if(currentTask!=null){
            currentTask.cancel();
        }
    }
}
