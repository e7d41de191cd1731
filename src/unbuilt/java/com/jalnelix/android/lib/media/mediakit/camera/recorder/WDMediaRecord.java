/*
 * Drives one recording by creating a BufferRecordMux and binding a video and an audio buffer
 * recorder to it. It then relays the mux's callbacks to MediaRecordCallBack on the main thread.
 * bufferRecordMux is non-null exactly while a recording is owned. muxComplete clears it, but only
 * for the current mux, and wakes stop(). stop() asks the mux to stop, waits until the field is
 * cleared, and then reports success with the path and time that onMuxStop stored.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.audio.AudioBufferRecord;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.audio.AudioBufferRecordImpl;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer.BufferRecordMux;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer.BufferRecordMuxImpl;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.video.VideoBufferRecord;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.video.VideoBufferRecordImpl;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.File;

public class WDMediaRecord implements MediaRecord, BufferRecordMux.BufferRecordMuxCallBack {

    /**
     * Bound to the main looper, so every posted MediaRecordCallBack call runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The identity of this field is what muxComplete compares against, so a replaced or cleared
     * mux no longer affects state.
     */
    private volatile BufferRecordMux bufferRecordMux;
    private String path;
    private int width;
    private int height;
    /**
     * Passed to the recorders when start() builds them, so a change takes effect from the next
     * recording.
     */
    private float recordSpeed = 1f;
    private EGLContext eglContext;
    private MediaRecordCallBack mediaRecordCallBack;

    private VideoBufferRecord videoBufferRecord;
    /**
     * 临时文件
     */
    private long tempTimeUs;
    /**
     * tempTimeUs and tempPath hold the result from onMuxStop until stop() reports it, then are
     * reset.
     */
    private String tempPath;

    @Override
    public void setRecordPath(String path) {
        this.path = path;
    }

    @Override
    public void setRecordFile(File file) {
        if (file != null) {
            this.path = file.getAbsolutePath();
        }
    }

    @Override
    public void setEGLContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public synchronized void updateVideoFrame(int textureId, long timeNs) {
        // Frames arriving while not recording are dropped.
        if (videoBufferRecord != null) {
            videoBufferRecord.updateTexture(textureId, timeNs);
        }
    }

    @Override
    public synchronized void start() {
        // A start while a mux exists is ignored.
        if (bufferRecordMux != null) {
            return;
        }
        // isEmpty also covers null, so an unset path falls back to MediaRecord.createNewFile().
        String path = TextUtils.isEmpty(this.path) ? MediaRecord.createNewFile() : this.path;
        bufferRecordMux = new BufferRecordMuxImpl(path);
        bufferRecordMux.setBufferRecordMuxCallBack(this);
        BufferRecordMux recordMux = bufferRecordMux;

        VideoBufferRecord videoBufferRecord = new VideoBufferRecordImpl(width, height, eglContext, recordSpeed);
        AudioBufferRecord audioBufferRecord = new AudioBufferRecordImpl(recordSpeed);
        recordMux.bindBufferRecord(videoBufferRecord);
        recordMux.bindBufferRecord(audioBufferRecord);
        recordMux.start();

        this.videoBufferRecord = videoBufferRecord;
    }

    long stopTime = 0l;

    @Override
    public void stop() {
        synchronized (this) {
            if (bufferRecordMux != null) {
                // Used as the base for the "stop loading time" that onMuxStop logs.
                stopTime = System.currentTimeMillis();
                bufferRecordMux.stop();
                // wait() releases the monitor even though it is held twice, letting muxComplete
                // take it, clear the field and notify. The 100 ms timeout rechecks regardless.
                while (bufferRecordMux != null) {
                    try {
                        synchronized (this) {
                            this.wait(100);
                        }
                    } catch (Exception ignore) {
                    }
                }

                // Success is reported only if onMuxStop stored a positive time, and it is called
                // on the caller's thread rather than through the handler.
                if (mediaRecordCallBack != null && tempTimeUs > 0) {
                    mediaRecordCallBack.onRecordSuccess(this, tempTimeUs, tempPath);
                }
                this.tempPath = null;
                this.tempTimeUs = -1l;
                bufferRecordMux = null;
            }

            videoBufferRecord = null;
        }
    }

    @Override
    public synchronized void cancel() {
        if (bufferRecordMux != null) {
            // Clearing the field here makes the mux's later onMuxCancel fail muxComplete's
            // identity check, though onRecordCancel is still posted.
            bufferRecordMux.cancel();
            bufferRecordMux = null;
        }
        videoBufferRecord = null;
    }

    @Override
    public synchronized void release() {
        if (bufferRecordMux != null) {
            // As in cancel, the field is cleared before the mux reports back.
            bufferRecordMux.release();
            bufferRecordMux = null;
        }
        videoBufferRecord = null;
    }

    @Override
    public synchronized boolean isProgressing() {
        return bufferRecordMux != null && bufferRecordMux.isProgressing();
    }

    @Override
    public void setMediaRecordCallBack(MediaRecordCallBack mediaRecordCallBack) {
        this.mediaRecordCallBack = mediaRecordCallBack;
    }

    @Override
    public void onMuxStart(BufferRecordMux recordMux) {
        handler.post(() -> {
                    if (WDMediaRecord.this.mediaRecordCallBack != null) {
                        WDMediaRecord.this.mediaRecordCallBack.onRecordStart(WDMediaRecord.this);
                    }
                }
        );

    }

    @Override
    public void onMuxProcess(BufferRecordMux recordMux, long progress) {
        handler.post(() -> {
                    if (WDMediaRecord.this.mediaRecordCallBack != null) {
                        WDMediaRecord.this.mediaRecordCallBack.onRecordProcess(WDMediaRecord.this, progress);
                    }
                }
        );
    }

    @Override
    public void onMuxStop(BufferRecordMux recordMux, String path, long progress) {
        LogUtils.verbose(getClass().getSimpleName() + " success path: " + path
                + " stop loading time" +
                (System.currentTimeMillis() - stopTime) / 1000.0f + "s");

        synchronized (this) {
            this.tempTimeUs = progress;
            this.tempPath = path;
        }
        muxComplete(recordMux);

    }

    @Override
    public void onMuxRelease(BufferRecordMux recordMux) {
        muxComplete(recordMux);

    }

    @Override
    public void onMuxCancel(BufferRecordMux recordMux) {
        // muxComplete runs first because it removes pending posts; the cancel notice is posted
        // afterwards so it is not removed.
        muxComplete(recordMux);

        handler.post(() -> {
                    if (WDMediaRecord.this.mediaRecordCallBack != null) {
                        WDMediaRecord.this.mediaRecordCallBack.onRecordCancel(WDMediaRecord.this);
                    }
                }
        );
    }

    @Override
    public void onMuxFail(BufferRecordMux recordMux, Exception exception) {
        // Logs the failure path and stack trace before clearing state and posting onRecordFail.
        LogUtils.verbose(getClass().getSimpleName() + " fail path : "
                + recordMux.getPath() + " /n" +
                Log.getStackTraceString(exception));
        muxComplete(recordMux);

        handler.post(() -> {
                    if (WDMediaRecord.this.mediaRecordCallBack != null) {
                        WDMediaRecord.this.mediaRecordCallBack.onRecordFail(WDMediaRecord.this, exception);
                    }
                }
        );

    }

    @Override
    public float getRecordSpeed() {
        return recordSpeed;
    }

    @Override
    public void setRecordSpeed(float recordSpeed) {
        // Zero or negative speeds are ignored, keeping the previous value.
        if (recordSpeed <= 0) {
            return;
        }
        this.recordSpeed = recordSpeed;
    }

    private synchronized void muxComplete(BufferRecordMux recordMux) {
        // Only the current mux may clear the state; a late callback of an earlier one is ignored.
        if (bufferRecordMux == recordMux) {
            muxComplete();
        }
    }

    private void muxComplete() {
        // Drops start and progress notices that were posted but have not run yet.
        handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            bufferRecordMux = null;
            videoBufferRecord = null;
            // Wakes stop(), which waits for bufferRecordMux to become null.
            notifyAll();
        }

    }
}
