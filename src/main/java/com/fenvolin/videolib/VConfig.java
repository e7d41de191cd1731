/*
 * Process-wide holder for what a host app plugs into the video library: a listener that syncs
 * video info and reports through a result callback, an upload result callback, and a delegate that
 * sends each file upload. A lazily created singleton keeps them in public fields set through plain
 * setters, so readers see null until the host calls the matching setter. It also resolves the
 * library's cache folder under the app cache directory.
 */
package com.fenvolin.videolib;

import android.content.Context;
import androidx.annotation.Nullable;

import com.fenvolin.videolib.upload.IRequester;
import com.fenvolin.videolib.upload.IUploadCallback;

import java.io.File;
import java.util.Map;

/**
 * 全局配置
 */
public class VConfig {


    /**
     * 同步接口
     */
    public interface SyncVideoCallback {

        /**
         * 同步成功
         *
         */
        void onSuccess();

        /**
         * 同步失败
         *
         */
        void onFail(int code, Throwable throwable);

    }

    /**
     * 上传视频接口回调
     */
    public interface UploadVideoCallback {
        void onFail(int code);

        void onSuccess();
    }

    public interface SyncVideoListener {
        /**
         * @param params          上传参数map
         * @param successCallback 成功回调
         */
        void syncVideoInfo(Map<String, String> params, SyncVideoCallback successCallback);
    }


    /**
     * Creates video_sdk_cache under Context.getCacheDir on first use and returns null if that
     * directory cannot be made. This is the same folder VHelper.getVideoCacheDir returns.
     */
    public static File getVideoCacheDir(Context context) {
        File cache = new File(context.getCacheDir(), "video_sdk_cache");

        if (!cache.exists()) {
            if (!cache.mkdirs()) {
                return null;
            }
        }

        return cache;
    }

    private volatile static VConfig instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance. The second check inside the lock stops two threads from both constructing one.
     */
    public static VConfig getInstance() {
        if (instance == null) {
            synchronized (VConfig.class) {
                if (instance == null) {
                    instance = new VConfig();
                }
            }
        }
        return instance;
    }

    private VConfig() {

    }


    /**
     * Replaced, not chained, by setSyncVideoListener; null until set.
     */
    public VConfig.SyncVideoListener mSyncVideoListener;

    /**
     * 设置同步接口，替换原实现
     */
    public void setSyncVideoListener(SyncVideoListener syncInterface) {
        mSyncVideoListener = syncInterface;
    }

    /**
     * Replaced by setUploadVideoCallback; null until set.
     */
    public VConfig.UploadVideoCallback mUploadVideoCallback;

    /**
     * 设置上传视频接口回调
     */
    public void setUploadVideoCallback(VConfig.UploadVideoCallback uploadVideoCallback) {
        mUploadVideoCallback = uploadVideoCallback;
    }

    /**
     * Replaced by setUploadRequestDelegate; null until set.
     */
    public UploadRequestDelegate uploadRequestDelegate;

    public void setUploadRequestDelegate(UploadRequestDelegate delegate) {
        uploadRequestDelegate = delegate;
    }

    /**
     * Sends the upload for one file. The scope may be null.
     */
    public interface UploadRequestDelegate {
        /**
         * Called with the file to upload and its callback; returns the IRequester for that
         * request.
         */
        IRequester sendRequest(Context context, @Nullable String scope, File file, IUploadCallback callback);
    }

}
