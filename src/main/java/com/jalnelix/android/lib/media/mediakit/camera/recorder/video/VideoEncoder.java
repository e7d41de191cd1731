/*
 * Encodes GL textures into an H.264 ("video/avc") stream on a thread of its own. Producers call
 * queueFrame from any thread. The run loop, started by start, takes frames under the object's
 * monitor, draws each into the encoder's input surface through an EGL context shared with the
 * given one, and hands each encoded buffer to the listener. The monitor guards the flags and both
 * queues, and wait/notifyAll wake the loop on new frames, pause and stop. The listener sees
 * onStart, then onOutputBuffer per buffer, then onPause, onStop or onRelease, with onError on an
 * exception.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;

import com.jalnelix.android.lib.media.mediakit.camera.egl.EglCore;
import com.jalnelix.android.lib.media.mediakit.camera.egl.WindowSurface;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaEncoder;
import com.jalnelix.android.lib.media.mediakit.camera.render.TextureRenderer;
import com.jalnelix.android.lib.media.mediakit.camera.util.BufferUtils;
import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLContext;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.CodecCallbacks;
import com.jalnelix.android.lib.media.mediakit.v2.codec.SurfaceEncoder;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class VideoEncoder implements FrameSink, CodecCallbacks.OutputFormatListener, Runnable {

    /**
     * started means a run thread was launched; stopping blocks new frames and makes run signal end
     * of stream; endRequested and cancelled choose the final callback.
     */
    private boolean started = false;
    private boolean stopping = false;
    private boolean endRequested = false;
    private boolean cancelled = false;
    // Not used.
    private boolean paused = false;
    private MediaEncoder.MediaEncoderListener listener;
    // Frame queue.
    private Queue<Integer> textureIdQueue = new LinkedList<>();
    private Queue<Long> timestampQueue = new LinkedList<>();

    private final int width;
    private final int height;
    private final EGLContext eglContext;
    private final int frameRate;
    private final long frameIntervalUs;
    /**
     * Divides timestamps, so a speed above 1 shortens the encoded timeline.
     */
    private final float speed;

    public VideoEncoder(int width, int height, EGLContext eglContext, float speed) {
        this.width = width;
        this.height = height;
        this.eglContext = eglContext;
        this.frameRate = 30;
        // 33333 microseconds at 30 frames per second, the minimum gap between drawn frames in
        // output time.
        this.frameIntervalUs = 1000000 / frameRate;
        this.speed = speed;
    }

    /**
     * Start video encoding. Start thread of calling run().
     */
    @Override
    public synchronized void start() {
        // The guard also covers a finished run, whose finally block leaves stopping true.
        if (stopping || started) {
            return;
        }
        started = true;
        new Thread(this).start();
    }

    /**
     * Requests the end of encoding; when the encoder has finished, the listener receives the
     * encoded duration.
     */
    @Override
    public synchronized void pause() {
        if (!isRecording()) {
            return;
        }
        // Unlike stop, this makes run report the encoded duration through onPause.
        endRequested = true;
        stopping = true;
        notifyAll();
    }

    /**
     * Requests the end of encoding; when the encoder has finished, the listener's onStop is
     * called.
     */
    @Override
    public synchronized void stop() {
        if (!isRecording()) {
            return;
        }
        stopping = true;
        cancelled = true;
        notifyAll();
    }

    /**
     * @return true if started and not stopping, false otherwise.
     */
    @Override
    public synchronized boolean isRecording() {
        return started && !stopping;
    }

    /**
     * Queue video frame into the frame queue.
     *
     * @param textureId the texture id of the frame
     * @param timestamp the timestamp of the frame
     */
    @Override
    public void queueFrame(int textureId, long timestamp) {
        // Negative values are dropped, and run also treats them as "no frame".
        if (textureId < 0 || timestamp < 0) {
            return;
        }
        synchronized (this) {
            // Frames arriving before start or after pause or stop are discarded; notifyAll wakes
            // run if it waits on an empty queue.
            if (isRecording()) {
                textureIdQueue.offer(textureId);
                timestampQueue.offer(timestamp);
                notifyAll();
            }
        }
    }

    /**
     * Encoding loop: draws the queued frames into the encoder's input surface and passes the
     * encoded output to the listener.
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
        MediaFormat videoFormat;
        int cropWidth;
        int cropHeight;
        EglCore eglCore = null;
        WindowSurface inputSurface = null;
        TextureRenderer glRenderer = null;

        // Create the video encoder.
        SurfaceEncoder videoEncoder = null;
        try {
            // onStart is called on the encoder thread before any codec or EGL setup.
            if (listener != null) {
                listener.onStart(this);
            }

            FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(BufferUtils.VERTEX_COORDS);
            FloatBuffer textureBuffer = BufferUtils.createFloatBuffer(BufferUtils.TEXTURE_COORDS);

            videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            videoFormat.setInteger("frame-rate", frameRate);
            videoEncoder = new SurfaceEncoder();
            videoEncoder.setInputFormat(videoFormat);
            videoEncoder.setOutputFormatListener(this);
            videoEncoder.prepare();
            // The crop size is read after prepare and used as both the renderer's input and output
            // size.
            cropWidth = MediaFormatUtils.getCropWidth(videoFormat);
            cropHeight = MediaFormatUtils.getCropHeight(videoFormat);

            // Create the EGL core.
            eglCore = new EglCore(eglContext, GLContext.FLAG_RECORDABLE);
            // The window surface wraps the codec's input surface, so drawing into it feeds the
            // encoder.
            inputSurface = new WindowSurface(eglCore, videoEncoder.getInputSurface(), true);
            inputSurface.makeCurrent();

            glRenderer = new TextureRenderer();
            glRenderer.setInputSize(cropWidth, cropHeight);
            glRenderer.setOutputSize(cropWidth, cropHeight);

            int textureId = -1;
            long timestamp;
            // lastInputTimestamp is set by the first drawn frame so presentation times start at 0;
            // lastTimestamp starting at 0 means the first frame is drawn once its timestamp passes
            // the interval check.
            long lastTimestamp = 0;
            long lastInputTimestamp = -1;
            long lastAdjustedTimestamp = 0;

            do {
                // Reset on every pass, so a texture id left over from an earlier pass is never
                // drawn again.
                timestamp = -1;
                synchronized (this) {
                    if (textureIdQueue.size() > 0 && timestampQueue.size() > 0) {
                        textureId = textureIdQueue.remove();
                        timestamp = timestampQueue.remove();
                    } else {
                        // While recording, an empty queue blocks until queueFrame, pause or stop
                        // calls notifyAll. Once stopping, end of stream is signalled, and the loop
                        // keeps draining until the state check ends it.
                        if (isRecording()) {
                            wait();
                        } else {
                            videoEncoder.signalEndOfStream();
                        }
                    }
                }
                // Draw the queued frame into the encoder's input surface.
                if (textureId >= 0 && timestamp >= 0) {
                    // Skip frames that come faster than the frame rate scaled by speed.
                    if ((long) ((timestamp - lastTimestamp) / 1000 / speed) >= frameIntervalUs) {
                        if (lastInputTimestamp < 0) {
                            lastInputTimestamp = timestamp;
                        }
                        // Nanoseconds since the first drawn frame, compressed by speed; it is kept
                        // for onPause, which reports it divided by 1000.
                        lastAdjustedTimestamp = (long) ((timestamp - lastInputTimestamp) / speed);
                        inputSurface.makeCurrent();
                        glRenderer.draw(textureId, vertexBuffer, textureBuffer);
                        inputSurface.setPresentationTime(lastAdjustedTimestamp);
                        inputSurface.swapBuffers();
                        lastTimestamp = timestamp;
                    }
                }
                // Get the output from the video encoder.
                videoEncoder.drainOutput();
                // Pass every available encoded buffer to the listener.
                Queue<Integer> outputIndices = videoEncoder.getAvailableOutputIndices();
                while (outputIndices.size() > 0) {
                    int index = outputIndices.element();
                    ByteBuffer byteBuffer = videoEncoder.getOutputBuffer(index);
                    MediaCodec.BufferInfo bufferInfo = videoEncoder.getOutputBufferInfo(index);
                    // The limits narrow the buffer to the valid encoded bytes. The buffer is
                    // released right after the listener returns, so the listener must use or copy
                    // the data within the call.
                    byteBuffer.position(bufferInfo.offset);
                    byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    if (listener != null) {
                        listener.onOutputBuffer(this, byteBuffer, bufferInfo);
                    }
                    videoEncoder.releaseOutputBuffer(index);
                }
            } while (videoEncoder.getState() != 8);

            if (listener != null) {
                // pause sets endRequested and stop sets cancelled, and pause is checked first;
                // onRelease comes only when the loop ended with neither set.
                if (endRequested) {
                    listener.onPause(this, lastAdjustedTimestamp / 1000);
                } else if (cancelled) {
                    listener.onStop(this);
                } else {
                    listener.onRelease(this);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(this, e);
            }
        } finally {
            // Released in the order codec, window surface, EGL core, each only if it was created
            // before any failure.
            if (videoEncoder != null) {
                videoEncoder.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (eglCore != null) {
                eglCore.release();
            }

            synchronized (this) {
                // Flags and queues are reset and waiters woken; stopping stays true, so
                // isRecording stays false and later start calls return at the guard.
                stopping = true;
                started = false;
                endRequested = false;
                paused = false;
                cancelled = false;
                textureIdQueue.clear();
                timestampQueue.clear();
                notifyAll();
            }
        }
    }

    @Override
    public void onFormatChanged(MediaFormat mediaFormat) {
        // Reads the field once, so the null check and the call use the same listener even if
        // setListener runs on another thread.
        MediaEncoder.MediaEncoderListener listener = this.listener;
        if (listener != null) {
            listener.onOutputFormat(this, mediaFormat);
        }
    }

    @Override
    public void setListener(MediaEncoder.MediaEncoderListener listener) {
        this.listener = listener;
    }
}
