/*
 * Encodes textures handed in by another thread as AVC video on a dedicated worker thread and
 * passes each encoded buffer to a BufferRecordCallBack. updateTexture queues texture ids and
 * timestamps under the object lock; the worker launched by start draws them through a shared EGL
 * context onto the encoder's input surface, dropping frames closer together than the 30 fps gap
 * after speed scaling. stop, cancel and release only set flags and wake the worker, which then
 * ends the input stream, drains the encoder and reports success, release or cancel. Resources are
 * freed in the worker's finally block, and a finished instance cannot be started again.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Process;

import com.jalnelix.android.lib.media.mediakit.camera.filter.GLImageFilter;
import com.jalnelix.android.lib.media.mediakit.camera.egl.EglCore;
import com.jalnelix.android.lib.media.mediakit.camera.egl.WindowSurface;
import com.jalnelix.android.lib.media.mediakit.camera.utils.OpenGLUtil;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.Codec;
import com.jalnelix.android.lib.media.mediakit.v2.codec.VideoEncoder;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class VideoBufferRecordImpl implements Codec.OutputFormatChangeCallBack, VideoBufferRecord, Runnable {
    private BufferRecordCallBack videoRecordingCallBack;
    /**
     * started is set when the worker is launched and terminate when any ending is requested; the
     * worker's finally leaves terminate true, so a finished instance stays idle.
     */
    private boolean started = false;
    private boolean terminate = false;
    /**
     * These flags pick the callback sent when the encoder finishes: stopping is checked first,
     * then releasing, otherwise cancel is reported.
     */
    private boolean stopping = false;
    private boolean releasing = false;
    private boolean canceling = false;
    private static final int FRAME_RATE = 30;
    /**
     * Minimum gap between drawn frames: 1000000 / 30 = 33333 microseconds.
     */
    private final long frameGapTimeUs;
    private final int width;
    private final int height;
    private final int frameRate;
    private final EGLContext sharedContext;
    /**
     * Source time gaps are divided by this factor, so at 2.0 a frame must come about 66.7 ms after
     * the last drawn one to be kept.
     */
    private final float speed;

    public VideoBufferRecordImpl(int previewWidth, int previewHeight, EGLContext sharedContext) {
        this(previewWidth, previewHeight, sharedContext, 1.0F);
    }

    /**
     * The frame rate is always FRAME_RATE; no parameter changes it.
     */
    public VideoBufferRecordImpl(int width, int height, EGLContext sharedContext, float speed) {
        this.width = width;
        this.height = height;
        this.sharedContext = sharedContext;
        this.frameRate = FRAME_RATE;
        this.frameGapTimeUs = 1000000 / FRAME_RATE;
        this.speed = speed;
    }

    /**
     * Parallel queues filled by updateTexture and drained by the worker, which takes a frame only
     * when both are non-empty; the finally block clears both.
     */
    private Queue<Integer> textureIdQueue = new LinkedList<>();
    private Queue<Long> textureTimeUsQueue = new LinkedList<>();

    /**
     * Launches the worker only once; calls while running or after the worker finished do nothing
     * because started or terminate stays set.
     */
    @Override
    public synchronized void start() {
        if (!terminate && !started) {
            started = true;
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stop, cancel and release only flag the worker and wake it; textures already queued are still
     * drawn before the input stream is ended, while updateTexture rejects new ones.
     */
    @Override
    public synchronized void stop() {
        if (!isProgressing()) {
            return;
        }
        stopping = true;
        terminate = true;
        notifyAll();
    }

    @Override
    public synchronized void cancel() {
        if (!isProgressing()) {
            return;
        }
        terminate = true;
        canceling = true;
        notifyAll();
    }

    @Override
    public synchronized void release() {
        if (!isProgressing()) {
            return;
        }
        terminate = true;
        releasing = true;
        notifyAll();
    }

    @Override
    public synchronized boolean isProgressing() {
        return started && !terminate;
    }

    /**
     * Accepts a frame only with non-negative id and timestamp and only while recording; the
     * timestamp is queued as given and the worker treats it as nanoseconds, dividing gaps by 1000.
     */
    @Override
    public void updateTexture(int textureId, long textureTimestampNs) {
        if (textureId >= 0 && textureTimestampNs >= 0) {
            synchronized (this) {
                if (isProgressing()) {
                    textureIdQueue.offer(textureId);
                    textureTimeUsQueue.offer(textureTimestampNs);
                    notifyAll();
                }
            }
        }
    }

    /**
     * Reports start first, builds the encoder and an EGL window surface on its input, then loops
     * taking one queued texture, drawing it and draining encoder output until the encoder reaches
     * its final state.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
        VideoEncoder videoEncoder = null;
        EglCore eglCore = null;
        WindowSurface windowSurface = null;
        try {
            // onRecordStart can throw, as BufferRecordMuxImpl does when its muxer could not be
            // created; the catch below turns that into onRecordFail.
            if (videoRecordingCallBack != null) {
                videoRecordingCallBack.onRecordStart(this);
            }
            FloatBuffer mVertexBuffer = OpenGLUtil.createFloatBuffer(OpenGLUtil.CubeVertices);
            FloatBuffer mTextureBuffer = OpenGLUtil.createFloatBuffer(OpenGLUtil.TextureVertices);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoEncoder = new VideoEncoder();
            videoEncoder.setInputFormat(mediaFormat);
            videoEncoder.setOutputFormatChangeCallBack(this);
            videoEncoder.prepare();
            // Sizes are read back from the format, so the filter matches what the encoder was
            // configured with.
            int bufferRecordWidth = MediaFormatUtils.getWidth(mediaFormat);
            int bufferRecordHeight = MediaFormatUtils.getHeight(mediaFormat);
            // The shared context makes the caller's textures drawable on this thread.
            eglCore = new EglCore(sharedContext, 1);
            windowSurface = new WindowSurface(eglCore, videoEncoder.getInputSurface(), true);
            windowSurface.makeCurrent();
            GLImageFilter drawer = new GLImageFilter();
            drawer.onInputSizeChanged(bufferRecordWidth, bufferRecordHeight);
            drawer.onDisplaySizeChanged(bufferRecordWidth, bufferRecordHeight);
            long frameCount = 0;
            long lastTextureTimeUs = 0;
            long textureStartTimeNs = -1;
            long presentationTimeUs = 0;
            while (true) {
                int textureId = -1;
                long textureTimeUs = -1;
                // Queued textures are taken before the end check, so none already queued is
                // skipped; the worker waits only while still recording and is woken by
                // updateTexture or an ending request.
                synchronized (this) {
                    if (textureIdQueue.size() > 0 && textureTimeUsQueue.size() > 0) {
                        textureId = textureIdQueue.remove();
                        textureTimeUs = textureTimeUsQueue.remove();
                    } else {
                        if (isProgressing()) {
                            wait();
                        } else {
                            // Once recording has ended and the queue is empty, end of input is
                            // signalled on this and any later pass with an empty queue, until the
                            // encoder finishes.
                            videoEncoder.signalEndOfInputStream();
                        }
                    }
                }
                if (textureId >= 0 && textureTimeUs >= 0) {
                    // At speed 1, frames 40 ms apart give 40000000, hence 40000 us, which passes
                    // the 33333 gap; frames about 16.7 ms apart give 16666 us and are dropped.
                    // lastTextureTimeUs starts at 0, so the first frame passes only if its
                    // timestamp is at least 33333000.
                    long textureGainTimeNs = (textureTimeUs - lastTextureTimeUs);
                    long timeGainUs = (long) (((textureGainTimeNs / 1000) / speed));
                    // drop frames arriving faster than the target frame rate
                    if (timeGainUs >= frameGapTimeUs) {
                        // The first drawn frame sets the time base, so presentation times start at
                        // 0.
                        if (textureStartTimeNs < 0) {
                            textureStartTimeNs = textureTimeUs;
                        }
                        // Only drawn frames advance lastTextureTimeUs, so after a dropped frame
                        // the gap is measured from the last drawn one.
                        lastTextureTimeUs = textureTimeUs;
                        long textureGainUs = lastTextureTimeUs - textureStartTimeNs;
                        // Stays in the queued timestamp's unit, divided by speed: at speed 2 a
                        // frame 2000000 after the start gets 1000000.
                        presentationTimeUs = (long) (textureGainUs / speed);
                        int textureID = textureId;
                        windowSurface.makeCurrent();
                        drawer.drawFrame(textureID, mVertexBuffer, mTextureBuffer);
                        windowSurface.setPresentationTime(presentationTimeUs);
                        windowSurface.swapBuffers();
                        frameCount += 1;
                    }
                }
                // Encoder output is drained on every pass, whether or not a frame was drawn.
                videoEncoder.dequeueOutputBuffer();
                Queue<Integer> outputIndex = videoEncoder.getOutputBufferIds();
                while (outputIndex.size() > 0) {
                    int index = outputIndex.element();
                    ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(index);
                    MediaCodec.BufferInfo info = videoEncoder.getOutputBufferInfo(index);
                    // Narrows the buffer to the encoded bytes: offset 16 and size 100 give the
                    // range 16 to 116.
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.size + info.offset);
                    if (videoRecordingCallBack != null) {
                        videoRecordingCallBack.onRecordProcess(this, outputBuffer, info);
                    }
                    videoEncoder.releaseOutputBuffer(index);
                }
                // When the encoder's state equals 8 the loop ends after exactly one ending
                // callback chosen by the flags.
                if (videoEncoder.getState() == 8) {
                    if (videoRecordingCallBack != null) {
                        if (stopping) {
                            // The value passed is presentationTimeUs divided by 1000; the mux
                            // keeps the larger of it and its own maximum.
                            videoRecordingCallBack.onRecordSuccess(this, presentationTimeUs / 1000);
                        } else if (releasing) {
                            videoRecordingCallBack.onRecordRelease(this);
                        } else {
                            videoRecordingCallBack.onRecordCancel(this);
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by a callback, ends the loop and is reported as
            // failure.
            if (videoRecordingCallBack != null) {
                videoRecordingCallBack.onRecordFail(this, e);
            }
        } finally {
            if (videoEncoder != null) {
                videoEncoder.release();
            }
            if (windowSurface != null) {
                windowSurface.release();
            }
            if (eglCore != null) {
                eglCore.release();
            }
            // Flags and queues are reset under the lock and waiters are woken; terminate stays
            // true so the instance cannot be reused.
            synchronized (this) {
                terminate = true;
                started = false;
                stopping = false;
                canceling = false;
                releasing = false;
                textureIdQueue.clear();
                textureTimeUsQueue.clear();
                notifyAll();
            }
        }
    }

    /**
     * Format changes are forwarded so the mux can add this record's track before samples arrive.
     */
    @Override
    public void onOutputFormatChange(MediaFormat outputFormat) {
        if (videoRecordingCallBack != null) {
            videoRecordingCallBack.onRecordMediaFormat(this, outputFormat);
        }
    }

    /**
     * Set by BufferRecordMuxImpl.bindBufferRecord; with a null callback the worker still encodes
     * but reports nothing.
     */
    @Override
    public void setBufferRecordCallBack(BufferRecordCallBack bufferRecordCallBack) {
        this.videoRecordingCallBack = bufferRecordCallBack;
    }
}
