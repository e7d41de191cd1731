/*
 * Plain holder for one part of a resumable upload. ChunkUploadTask reads its key, id, index and
 * offset, and writes back its md5. The fields are public and unsynchronised.
 */
package com.fenvolin.videolib.upload;

/**
 * 断点续传 - 块
 */

public class FileChunk {
    public String uploadKey;//文件id
    public String uploadId;//上传id
    public int index;//序号
    public int size;//块大小
    public long offset;//块起始位置
    public UploadState state;//当前块上传状态
    public int retry;//当前上传重试次数
    public String md5;
    public String filePath;


    @Override
    public String toString() {

        // Builds a multi-line dump for logging that omits filePath.
        StringBuffer sb = new StringBuffer();
        sb.append("\n  uploadKey = " + uploadKey);
        sb.append("\n  uploadId = " + uploadId);
        sb.append("\n  index = " + index);
        sb.append("\n  size = " + size);
        sb.append("\n  offset = " + offset);
        sb.append("\n  state = " + state);
        sb.append("\n  retry = " + retry);
        sb.append("\n  md5 = " + md5);
        sb.append("\n\n");

        return sb.toString();
    }
}
