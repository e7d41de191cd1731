/*
 * Declares an encoder under the shared start, pause, stop control that reports to one listener:
 * start, pause with a presentation time, output format, each encoded buffer with its BufferInfo,
 * errors, stop and release.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface MediaEncoder extends Recorder {

    void setListener(MediaEncoderListener listener);

    interface MediaEncoderListener {

        void onStart(MediaEncoder mediaEncoder);

        void onPause(MediaEncoder mediaEncoder, long presentationTimeUs);

        void onOutputFormat(MediaEncoder mediaEncoder, MediaFormat format);

        void onError(MediaEncoder mediaEncoder, Exception exception);

        void onOutputBuffer(MediaEncoder mediaEncoder, ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onStop(MediaEncoder mediaEncoder);

        void onRelease(MediaEncoder mediaEncoder);
    }
}
