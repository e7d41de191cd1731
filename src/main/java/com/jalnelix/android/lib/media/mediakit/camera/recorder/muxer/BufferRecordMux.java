/*
 * Declares a recorder that merges the encoded output of bound buffer records into one file at a
 * fixed path and reports its lifecycle to a listener.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.BufferRecord;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.Record;

public interface BufferRecordMux extends Record {
    // 获取录制到的文件路径
    String getPath();

    // 配置录制线程的回调
    void bindBufferRecord(BufferRecord bufferRecord);

    // 设置回调
    void setBufferRecordMuxCallBack(BufferRecordMuxCallBack bufferRecordMuxCallBack);

    /**
     * Listener for the mux lifecycle; BufferRecordMuxImpl calls it while holding its own lock, on
     * whichever thread delivered the record event.
     */
    interface BufferRecordMuxCallBack {
        void onMuxStart(BufferRecordMux bufferRecordMux);

        void onMuxProcess(BufferRecordMux bufferRecordMux, long timeUs);

        void onMuxStop(BufferRecordMux bufferRecordMux, String path, long timeUs);

        void onMuxFail(BufferRecordMux bufferRecordMux, Exception e);

        void onMuxRelease(BufferRecordMux bufferRecordMux);

        void onMuxCancel(BufferRecordMux bufferRecordMux);
    }
}
