/*
 * Uploads an entire video file in one multipart POST. prepare checks that the file exists,
 * computes its md5 and builds the request; run then executes it synchronously and relays the
 * outcome to the IUploadCallback. A missing file or a thrown exception reaches onFail with code -1
 * on the UI thread. call and canceled are volatile so that cancel on one thread sees what run sets
 * on another, and the reverse.
 */
package com.fenvolin.videolib.upload;

import com.fenvolin.videolib.FileUtils;
import com.fenvolin.videolib.Log;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.upload.netcore.INetCallback;
import com.fenvolin.videolib.upload.netcore.NetManager;
import com.fenvolin.videolib.upload.netcore.NetUtil;
import com.fenvolin.videolib.upload.netcore.VNet;

import java.io.File;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 整体视频 上传任务
 */

public class WholeUploadTask implements IUploadTask{
    private File file;
    private IUploadCallback callback;
    private Request request;
    private volatile Call call;
    private volatile boolean canceled;
    private static final String TAG = "V_Upload";
    private static final MediaType MEDIA_TYPE_VIDEO = MediaType.parse("video/mpeg4");

    public WholeUploadTask(File file, IUploadCallback callback){
        this.file=file;
        this.callback=callback;
    }

    @Override
    public boolean cancel() {
        // The flag is set before call is read. Paired with run's check right after creating the
        // call, this means a cancel that arrives between the two steps is not lost.
        canceled = true;
        if (call == null) {
            return false;
        } else if (!call.isCanceled()) {
            call.cancel();
        }
        return true;
    }

    @Override
    public void run() {
        // When the file is null or missing, nothing is sent and onFail fires with code -1.
        if(prepare()){
            try {
                call = NetManager.getOkHttpClient().newCall(request);
                // A call cancelled before execute makes OkHttp's execute throw an IOException,
                // which the catch below turns into onFail(-1, e).
                if (canceled) {
                    call.cancel();
                }
                VNet.parseResponse(call.execute(), new INetCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        if (callback != null) {
                            callback.onComplete(object);
                        }
                        Log.d(TAG, "上传完成返回数据 " + object);
                    }

                    @Override
                    public void onFail(int code,Exception e) {
                        if (callback != null) {
                            callback.onFail(code,e);
                        }
                        Log.d(TAG, "上传返回错误 " + e.getMessage());
                    }
                });
            } catch (final Exception e) {
                e.printStackTrace();
                NetUtil.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(-1,e);
                    }
                });

            }
        } else {
            NetUtil.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFail(-1, new IllegalArgumentException("file not found"));
                    }
                }
            });
        }
    }

    private boolean prepare() {
        if (file == null || !file.exists()) {
            return false;
        }
        // Computes the md5 of the file on the running thread before any request bytes are sent.
        String md5 = FileUtils.md5(file);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", VHelper.USER_ID)
                .addFormDataPart("token", VHelper.TOKEN)
                .addFormDataPart("md5", md5)
                 .addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_VIDEO, file))
                .build();
        Log.d(TAG,"上传准备中 " +
                "\nmd5 "+md5+"" +
                "\nuserId "+VHelper.USER_ID
        );
        request = new Request.Builder()
                .url(VHelper.getVideoUrlV3(false))
                .post(requestBody)
                .build();
        Log.d(TAG,"\n上传准备中 生成请求 "+request.toString()+"\n");
        return true;
    }

}
