/*
 * Receives per-chunk results; ChunkUploadTask passes itself to onSuccess and onFail.
 */
package com.fenvolin.videolib.upload;

/**
 * 上传回调接口
 */

interface IUploadChunkListener {

    void onSuccess(ChunkUploadTask task);

    void onProgress(int uploadLen);

    void onFail(ChunkUploadTask task);
}
