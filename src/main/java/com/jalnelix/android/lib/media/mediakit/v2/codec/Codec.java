package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * A synchronous MediaCodec wrapper: the caller dequeues, fills or reads buffers by index, and
 * queues or releases them. getState() is 1 idle, 2 prepared, 4 running, 8 ended, 16 released.
 */
public interface Codec {

    void setInputFormat(MediaFormat mediaFormat);

    MediaFormat getInputFormat();

    void prepare();

    boolean dequeueInputBuffer();

    boolean dequeueOutputBuffer();

    Queue<Integer> getInputBufferIds();

    Queue<Integer> getOutputBufferIds();

    MediaCodec.BufferInfo getInputBufferInfo(int index);

    ByteBuffer getInputBuffer(int index);

    ByteBuffer getOutputBuffer(int index);

    MediaCodec.BufferInfo getOutputBufferInfo(int index);

    void queueInputBuffer(int index);

    void releaseOutputBuffer(int index);

    void releaseOutputBuffer(int index, boolean render);

    void flush();

    void release();

    int getState();

    MediaFormat getOutputFormat();

    String getName();

    void setOutputFormatChangeCallBack(OutputFormatChangeCallBack outputFormatChangeCallBack);

    interface OutputFormatChangeCallBack {
        void onOutputFormatChange(MediaFormat outputFormat);
    }
}
