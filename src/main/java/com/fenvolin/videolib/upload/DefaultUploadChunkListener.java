/*
 * No-op IUploadChunkListener, so callers can override only the callbacks they need.
 */
package com.fenvolin.videolib.upload;

/**
 * 上传回调接口默认空实现
 */

public class DefaultUploadChunkListener implements IUploadChunkListener {
    @Override
    public void onSuccess(ChunkUploadTask task) {

    }

    @Override
    public void onProgress(int uploadLen) {

    }

    @Override
    public void onFail(ChunkUploadTask task) {

    }
}
