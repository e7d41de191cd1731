/*
 * Uploads one part of a file for resumable upload. prepare reads the bytes at the chunk's offset,
 * hashes them and writes the hash back into the shared FileChunk. It then builds a multipart POST
 * carrying the user credentials, upload key, upload id and part index. run executes that request
 * synchronously on the calling thread and forwards the parsed outcome to the listener. Exceptions
 * thrown along the way are posted to onFail on the UI thread, and cancel only has an effect once
 * run has created the call.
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
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 断点续传 - 块上传任务
 */

public class ChunkUploadTask implements IUploadTask {
    private static final String TAG = "V_Upload";
    private File file;
    private FileChunk fileChunk;
    private IUploadChunkListener listener;
    /**
     * The maximum number of bytes read for this part; the part at the end of the file may come out
     * shorter.
     */
    private int chunkSize;
    private Request request;
    /**
     * Set by run, so it stays null until then and cancel returns false before that point.
     */
    private Call call;
    private static final MediaType MEDIA_TYPE_VIDEO = MediaType.parse("video/mpeg4");
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    public ChunkUploadTask(File file,FileChunk fileChunk, int chunkSize,IUploadChunkListener listener){
        this.file=file;
        this.fileChunk=fileChunk;
        this.chunkSize=chunkSize;
        this.listener=listener;
    }
    @Override
    public void run() {
        // When getChunk yields null (offset at or past the end of the file, or a read error), no
        // request is sent and the listener is not called.
        if(prepare()){
            try {
               // execute blocks the running thread until the response arrives or the call fails or
               // is cancelled.
               call= NetManager.getOkHttpClient().newCall(request);
                VNet.parseResponse(call.execute(), new INetCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {

                        if(listener!=null){
                            listener.onSuccess(ChunkUploadTask.this);
                        }
                        Log.d(TAG,"上传块返回数据 "+object);
                    }

                    @Override
                    public void onFail(int code,Exception e) {
                        if(listener!=null){
                            listener.onFail(ChunkUploadTask.this);
                        }
                        Log.e(TAG,"上传块返回错误 "+e.getMessage());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Reported on the UI thread, like the answers that VNet.parseResponse passes on.
                NetUtil.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener!=null){
                            listener.onFail(ChunkUploadTask.this);
                        }
                    }
                });
            }
        }

    }

    private boolean prepare() {
        // Example: with chunkSize 1048576 and a 2500000-byte file, the part at offset 2097152
        // yields 402848 bytes.
        byte[] chunk = getChunk(file, fileChunk.offset, chunkSize);
        if(chunk==null){
            return false;
        }
        String md5= FileUtils.md5(chunk);
        // Stored in the shared FileChunk so whoever holds the chunk can see the hash of the bytes
        // actually sent.
        fileChunk.md5=md5;
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", VHelper.USER_ID)
                .addFormDataPart("token",VHelper.TOKEN)
                .addFormDataPart("key",fileChunk.uploadKey)
                .addFormDataPart("uploadId",fileChunk.uploadId)
                .addFormDataPart("partId",String.valueOf(fileChunk.index))
                .addFormDataPart("md5",md5)
                .addFormDataPart("part",file.getName(), RequestBody.create(MEDIA_TYPE_STREAM,chunk))
                .build();

        Log.d(TAG,"上传准备中 " +
                "\nmd5 "+md5+"" +
                "\nuserId "+VHelper.USER_ID+ "" +
                "\nuploadKey "+fileChunk.uploadKey+ "" +
                "\nuploadId "+fileChunk.uploadId+ "" +
                "\npartId "+fileChunk.index

                );

        request = new Request.Builder()
                .url(VHelper.getVideoUrlV3(true))
                .post(requestBody)
                .build();
        Log.d(TAG,"\n上传准备中 生成请求 "+request.toString()+"\n");
        return true;
    }

    /**
     * 获取文件块字节数组
     *
     * @param file   文件
     * @param offset 块起始
     * @param len    分块大小
     * @return 块字节数组，到达文件尾部或读取失败时为 null
     */
    private synchronized byte[] getChunk(File file, long offset, int len) {
        // A fresh RandomAccessFile is opened for each call and closed in finally, so no handle
        // outlives the read.
        byte[] chunk = new byte[len];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            // Fills up to len bytes starting at offset and returns the count, or -1 when offset is
            // at or past the end.
            int nread = raf.read(chunk);
            //到达文件尾部 超出
            if (nread == -1) {
                return null;
            } else if (nread < len) {
                //当前位置 不够len属于最后一个part 但是没有超出 返回这部分有效字节
                byte[] lastchunk = new byte[nread];
                // Trimming keeps the md5 and the request body to the bytes actually read rather
                // than the unused tail of the buffer.
                System.arraycopy(chunk, 0, lastchunk, 0, nread);
                return lastchunk;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure is reported as null, the same as end of file, so prepare cannot tell
            // the two apart.
            chunk = null;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                //忽略关闭异常
            }
        }
        return chunk;
    }

    @Override
    public boolean cancel() {
        // Returns true once a call exists, even if its request already finished, since cancelling
        // a completed call has no effect.
        if (call == null) {
            return false;
        } else if (!call.isCanceled()) {
            call.cancel();
        }
        return true;
    }
}
