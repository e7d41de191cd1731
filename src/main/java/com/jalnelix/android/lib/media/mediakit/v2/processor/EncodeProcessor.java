/*
 * Contract for an encoder that takes frames of type T from an InputFrameProvider, requested by
 * presentation time, and returns encoded samples from encode, with isEnd reporting completion.
 * OutputFormatChangeCallBack delivers a changed output format, which getOutputFormat also exposes.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.v2.data.SampleBuffer;
import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;

public interface EncodeProcessor<T extends SampleFrame> {

    void prepare();

    void release();

    void setInputFormat(MediaFormat mediaFormat);

    void setInputFrameProvider(InputFrameProvider<T> inputFrameProvider);

    void setDuration(long duration);

    void setFrameInterval(long frameInterval);

    MediaFormat getOutputFormat();

    void setOutputFormatChangeCallBack(OutputFormatChangeCallBack outputFormatChangeCallBack);

    SampleBuffer encode();

    long getEncodePresentationTime();

    boolean isEnd();

    public interface InputFrameProvider<T extends SampleFrame>{
        T onInputFrameProvide(long presentationTime);
    }

    public interface OutputFormatChangeCallBack{
        void onOutputFormatChange(MediaFormat outputFormat);
    }
}
