/*
 * Declares a Record that hands its output over as buffers through one BufferRecordCallBack, set by
 * setBufferRecordCallBack. The callback gets start, each output ByteBuffer with its BufferInfo,
 * the MediaFormat, success with a time in microseconds, cancel, release and failure.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface BufferRecord extends Record {
    void setBufferRecordCallBack(BufferRecordCallBack recordCallBack);

    public interface BufferRecordCallBack {
        void onRecordStart(BufferRecord bufferRecord);

        void onRecordProcess(BufferRecord bufferRecord, ByteBuffer out,
                             MediaCodec.BufferInfo outBufferInfo);

        void onRecordMediaFormat(BufferRecord bufferRecord, MediaFormat mediaFormat);

        void onRecordSuccess(BufferRecord bufferRecord, long currentTimeUs);

        void onRecordCancel(BufferRecord bufferRecord);

        void onRecordRelease(BufferRecord bufferRecord);

        void onRecordFail(BufferRecord bufferRecord, Exception e);
    }
}
