/*
 * Runs one recording segment at a time: start builds a MuxerRecorder fed by a new VideoEncoder and
 * AudioRecorder, and camera textures reach the video encoder through frameSink. A non-null muxer
 * marks an open segment. Callbacks from that same muxer clear it in clearEncoder, which also drops
 * pending main-thread posts and wakes pause. pause blocks its caller until then, and reports
 * success with what onSaved stored.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.audio.AudioRecorder;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer.Muxer;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer.MuxerRecorder;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.video.FrameSink;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.video.VideoEncoder;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

/**
 * Records camera frames and microphone audio through a MuxerRecorder, one segment per start/pause
 * cycle. Start, progress, stop and error callbacks are posted to the main thread.
 */
public class CameraRecorder implements Muxer.MuxerListener, VideoRecorder {

    /**
     * Set by start and cleared by stop, pause or a callback of this same muxer; pause waits for it
     * to become null.
     */
    private volatile Muxer muxer;

    private VideoRecorderListener listener;

    private EGLContext eglContext;

    /**
     * The current segment's video encoder; null when no segment is open, so frames are then
     * dropped.
     */
    private FrameSink frameSink;

    private int width;
    private int height;

    /**
     * Written by onSaved, then read and reset by pause; onSuccess fires only when duration is
     * above zero.
     */
    private long duration;
    private String filePath;
    private String outputPath;

    /**
     * Set when pause begins and used only to log how long saving took.
     */
    long startTime = 0L;

    private Handler handler = new Handler(Looper.getMainLooper());

    private float speed = 1;


    @Override
    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public synchronized void onFrame(int texture, long timestamp) {
        if (frameSink != null) {
            frameSink.queueFrame(texture, timestamp);
        }
    }

    @Override
    public synchronized void start() {
        if (muxer != null) {
            return;
        }

        String tmpPath = outputPath;
        if (TextUtils.isEmpty(outputPath)) {
            tmpPath = VideoRecorder.createTempFile();
        }

        muxer = new MuxerRecorder(tmpPath);

        //必须先设置才会有回调
        muxer.setListener(this);

        // Encoders are rebuilt for each segment with the size, EGL context and speed set at this
        // moment.
        VideoEncoder video = new VideoEncoder(width, height, eglContext, speed);
        AudioRecorder audio = new AudioRecorder(speed);
        muxer.addEncoder(video);
        muxer.addEncoder(audio);
        muxer.start();

        // Assigned after muxer.start, so frames only reach an encoder whose muxer has started.
        frameSink = video;
    }

    @Override
    public void pause() {
        synchronized (this) {
            if (muxer != null) {
                startTime = System.currentTimeMillis();
                muxer.pause();

                // wait releases the monitor so onSaved and clearEncoder can run on other threads;
                // the loop rechecks every 100 ms until clearEncoder nulls muxer.
                while (muxer != null) {
                    try {
                        synchronized (this) {
                            wait(100);
                        }
                    } catch (Exception e) {
                    }
                }

                // Runs on the caller's thread, not the main looper like the other callbacks.
                if (listener != null && duration > 0) {
                    listener.onSuccess(this, duration, filePath);
                }
                filePath = null;
                // Reset so a later pause with no new save reports nothing.
                duration = -1;
                muxer = null;
            }
            frameSink = null;
        }
    }

    @Override
    public synchronized void stop() {
        if (muxer != null) {
            // The reference is dropped without waiting, so later callbacks from this muxer fail
            // the identity check in clearEncoder; onCanceled and onError still post their notice.
            muxer.stop();
            muxer = null;
        }
        frameSink = null;
    }

    @Override
    public synchronized boolean isRecording() {
        return muxer != null && muxer.isRecording();
    }

    @Override
    public void setListener(VideoRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMuxerStarted(Muxer recorder) {
        handler.post(() -> notifyStarted());
    }

    private void notifyStarted() {

        if (listener != null) {
            listener.onStart(this);
        }
    }

    @Override
    public void onProgress(Muxer recorder, long duration) {
        handler.post(() -> notifyProgress(duration));
    }

    private void notifyProgress(long duration) {

        if (listener != null) {
            listener.onProgress(this, duration);
        }
    }

    @Override
    public void onSaved(Muxer recorder, String path, long duration) {
        LogUtils.verbose(getClass().getSimpleName() + " success path: " + path + " stop loading time" + (System.currentTimeMillis() - startTime) / 1000.0f + "s");
        synchronized (this) {
            // Stored under the lock before clearEncoder nulls muxer, so pause sees them once its
            // wait loop ends.
            this.duration = duration;
            filePath = path;
        }
        clearEncoder(recorder);
    }

    @Override
    public void onReleased(Muxer recorder) {
        clearEncoder(recorder);
    }

    @Override
    public void onCanceled(Muxer recorder) {
        // Clearing first removes pending posts; the stop notice is posted after that, so it
        // survives.
        clearEncoder(recorder);
        handler.post(() -> notifyStopped());
    }

    private void notifyStopped() {

        if (listener != null) {
            listener.onStop(this);
        }
    }

    @Override
    public void onError(Muxer recorder, Exception e) {
        LogUtils.verbose(getClass().getSimpleName() + " fail path : " + recorder.getPath() + " /n" + Log.getStackTraceString(e));
        clearEncoder(recorder);
        handler.post(() -> notifyError(e));
    }

    private void notifyError(Exception e) {

        if (listener != null) {
            listener.onError(this, e);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Zero or negative speeds are ignored. A new speed applies from the next start, because
        // the encoders receive it when they are built.
        if (speed <= 0) {
            return;
        }
        this.speed = speed;
    }


    private synchronized void clearEncoder(Muxer recorder) {
        // A callback from an earlier segment's muxer can't clear a newer segment.
        if (muxer == recorder) {
            clearEncoder();
        }
    }

    private void clearEncoder() {
        // Drops every pending start and progress post on the main handler before waking threads
        // waiting in pause.
        handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            muxer = null;
            frameSink = null;
            notifyAll();
        }
    }


}
