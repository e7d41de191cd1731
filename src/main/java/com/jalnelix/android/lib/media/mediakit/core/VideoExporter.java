/*
 * Exports the timeline as AVC video using two handler threads. A decode thread renders each
 * timeline frame into a texture through the chain renderer. An encode thread, whose EGL context
 * shares the renderer's GL context, waits on each frame's GPU fence and then submits the frame to
 * the codec frame source. Both callbacks use the same message codes: 1 initialises, 2 starts, 3
 * handles one frame, 4 finishes, 5 reports an error and 6 cancels. A start goes to the encode
 * thread first, which builds the encoder and then tells the decode thread to begin. Decode and
 * encode progress are each kept as fractions of the timeline duration that never go down within a
 * run.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.core.math.MathUtils;

import com.jalnelix.android.lib.media.mediakit.core.codec.VideoEncoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.opengl.EglManager;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.CodecFrameSource;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.CodecOutputFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameConfig;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameSource;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.core.render.VideoChainRenderer;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 视频导出工具
 */
class VideoExporter extends RenderBase implements FrameSource.Listener {

    /**
     * Raw-typed bounded queue used only as a count of frames in flight between the two threads;
     * its elements are never read.
     */
    private final BlockingQueue pendingSyncs = new ArrayBlockingQueue<>(10);
    private final VideoChainRenderer decoder;
    /**
     * Shares the renderer's GL context, so the encode thread can use textures and fence syncs that
     * were created on the decode thread.
     */
    private final EglManager eglContext;
    private final HandlerThread decodeThread;
    private final HandlerThread encodeThread;
    private final Handler decodeHandler;
    private final Handler encodeHandler;
    /**
     * Created on the encode thread at each start, and released and set back to null on finish,
     * error or cancel.
     */
    private CodecFrameSource encoder;
    private final Handler.Callback decodeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            try {
                switch (message.what) {
                    // 初始化
                    case 1:
                        // The constructor queues this before any start, so the renderer is started
                        // on the decode thread before it renders.
                        decoder.start();
                        return true;
                    // 开始
                    case 2:
                        // Ignored while a run is in progress, so a repeated start does not restart
                        // it.
                        if (!decodeStarted) {
                            decodeStarted = true;
                            progress = 0f;
                            decodeStartTime = System.currentTimeMillis();
                            // Rewinds to the timeline start and empties the back-pressure queue.
                            // Tokens left by frames that were dropped at an earlier end then do
                            // not count against this run.
                            decoder.seek(0);
                            pendingSyncs.clear();
                            // Starts the self-rescheduling frame loop: each message 3 posts the
                            // next one until the renderer reports that it is finished.
                            decodeHandler.sendEmptyMessage(3);
                        }
                        return true;
                    // 处理一帧
                    case 3:
                        // Frame messages still queued after an end, error or cancel are dropped
                        // here.
                        if (!decodeStarted) {
                            return true;
                        }
                        context.relayout();
                        // Read every frame and published through the volatile field, so
                        // onFrameReady can turn encoder output times into a fraction.
                        durationMs = decoder.getDuration();
                        // 获取一帧数据
                        TextureFrame frame = TextureFrame.obtain();
                        decoder.apply(frame);
                        // 进度
                        float deltaProgress = frame.getTimeMs() * 1.0f / durationMs;
                        progress = Math.max(MathUtils.clamp(deltaProgress, 0f, 1f), progress);

                        //  同步
                        long fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                        EglManager.checkGlError();

                        frame.fenceSync = fence;
                        GLES20.glFlush();
                        // Back-pressure: the queue holds 10 tokens, so put blocks this thread once
                        // 10 frames wait on the encode thread. The encode thread polls one token
                        // per frame it submits, and finds it, as it is put before the frame is
                        // queued. Start clears the queue.
                        pendingSyncs.put(1);
                        // The frame goes to the encode thread with the message, and this thread
                        // does not touch it again.
                        Message.obtain(encodeHandler, 3, frame).sendToTarget();


                        // Advances only after the frame is queued. When the renderer then reports
                        // finished, finish posts message 4 to the back of the encode queue, behind
                        // every frame already sent there.
                        decoder.advance();

                        if (decoder.isFinished()) {
                            progress = 1f;
                            LogUtils.debug("video decode success cost time: " +
                                    (System.currentTimeMillis() - decodeStartTime) / 1000f + "s");
                            finish();
                        } else {
                            decodeHandler.sendEmptyMessage(3);
                        }
                        return true;
                    // 结束、出错、取消
                    case 4:
                    case 5:
                    case 6:
                        // Clearing the flag first makes any frame message that slips in return
                        // early; removeMessages drops the rest.
                        decodeStarted = false;
                        decodeHandler.removeMessages(3);

                        Exception decodeException = null;
                        try {
                            if (message.what == 5) {
                                decodeException = (Exception) message.obj;
                            }
                            // A normal finish leaves the renderer running, so a later start can
                            // seek and render again; error and cancel stop it.
                            if (message.what != 4) {
                                decoder.stop();
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            if (decodeException == null) {
                                decodeException = e;
                            }
                        }

                        // An error is put at the front of the encode queue, so the encoder is torn
                        // down and the listener is told.
                        if (decodeException != null) {
                            Message error = Message.obtain();
                            error.what = 5;
                            error.obj = decodeException;
                            encodeHandler.sendMessageAtFrontOfQueue(error);
                        }
                        // The decode thread quits only on error or cancel; after a normal finish
                        // it stays alive.
                        if (decodeException != null || message.what == 6) {
                            decodeThread.quit();
                        }

                        return true;
                }
            } catch (Exception e) {
                LogUtils.error(e);
                Message errorMessage = Message.obtain();
                errorMessage.what = 5;
                errorMessage.obj = e;
                decodeHandler.sendMessageAtFrontOfQueue(errorMessage);
                return true;
            }
            return false;
        }
    };

    private final Handler.Callback encodeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            try {
                switch (message.what) {
                    // 初始化
                    case 1:
                        // Binds the shared EGL context to the encode thread; every later GL call
                        // in this callback needs it to be current.
                        eglContext.makeCurrent();
                        return true;
                    // 开始
                    case 2:
                        // Guards against a double start. The decode thread receives message 2 only
                        // from here, after the encoder is running.
                        if (!encodeStarted) {
                            encodeStarted = true;
                            encodeProgress = 0f;
                            encodeStartTime = System.currentTimeMillis();

                            if (listener != null) {
                                listener.onStart();
                            }
                            int width = context.getWidth();
                            int height = context.getHeight();
                            // Target pixel area: levels 1, 2 and 3 pick 720x480, 1280x720 and
                            // 1920x1080, and any other value keeps 1280x720.
                            double resize = 1280 * 720d;
                            if (qualityLevel == 1) {
                                resize = 720 * 480;
                            } else if (qualityLevel == 2) {
                                resize = 1280 * 720d;
                            } else if (qualityLevel == 3) {
                                resize = 1920 * 1080d;
                            }
                            // 画布
                            double scale = Math.sqrt(resize / height / width);
                            int resizeWidth = (int) (width * scale);
                            int resizeHeight = (int) (height * scale);
                            // 16的倍数
                            resizeWidth = (resizeWidth / 16) * 16;
                            resizeHeight = (resizeHeight / 16) * 16;

                            VideoEncoderConfig codecConfig = new VideoEncoderConfig.Builder()
                                    .setMimeType(MediaFormat.MIMETYPE_VIDEO_AVC)
                                    .setFrameRate(exportConfig.getFps())
                                    .setHeight(resizeHeight)
                                    .setWidth(resizeWidth)
                                    .build();
                            encoder = new CodecFrameSource(codecConfig);
                            encoder.start();
                            // 设置监听
                            encoder.setListener(VideoExporter.this);
                            decodeHandler.sendEmptyMessage(2);
                        }
                        return true;
                    // 编码一帧
                    case 3:
                        if (!encodeStarted) {
                            return true;
                        }

                        TextureFrame frame = (TextureFrame) message.obj;
                        long sync = frame.fenceSync;

                        //check
                        int result = GLES30.glClientWaitSync(sync, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT,
                                1000000L);
                        while (true) {
                            if (result == GLES30.GL_CONDITION_SATISFIED) {
                                break;
                            }
                            if (result == GLES30.GL_ALREADY_SIGNALED) {
                                break;
                            }
                            if (result == GLES30.GL_WAIT_FAILED) {
                                throw new RuntimeException("glwait sync fail");
                            }
                            result = GLES30.glClientWaitSync(sync, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT,
                                    1000000L);
                        }

                        EglManager.checkGlError();
                        // The sync object is deleted exactly once, here, and fenceSync is then
                        // cleared.
                        GLES30.glDeleteSync(sync);
                        frame.fenceSync = 0;
                        EglManager.checkGlError();
                        encoder.submitFrame(frame);
                        // The token is taken only after the frame is submitted, which lets a
                        // decode thread blocked in put carry on.
                        pendingSyncs.poll();
                        encoder.flush();
                        return true;
                    // 结束、出错、取消
                    case 4:
                    case 5:
                    case 6:
                        Exception encodeException = null;
                        try {
                            if (message.what == 5) {
                                encodeException = (Exception) message.obj;
                            }
                            // Only a normal finish of a started run drains the encoder: end of
                            // input is signalled, then flush is called until the encoder reports
                            // it has ended.
                            if (message.what == 4
                                    && encodeStarted) {
                                encoder.signalEndOfInput();
                                while (!encoder.isEnded()) {
                                    encoder.flush();
                                }
                                // Encode progress is forced to 1 only if decoding reached the end.
                                if (progress == 1f) {
                                    encodeProgress = 1f;
                                }
                                LogUtils.debug("video encode success cost time: " +
                                        (System.currentTimeMillis() - encodeStartTime) / 1000f + "s");
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            if (encodeException == null) {
                                encodeException = e;
                            }
                        } finally {
                            try {
                                // Release runs on every end path. If release itself fails, that
                                // failure becomes the reported error when no earlier error was
                                // set.
                                if (encoder != null) {
                                    encoder.release();
                                    encoder = null;
                                }
                            } catch (Exception e) {
                                LogUtils.error(e);
                                if (encodeException == null) {
                                    encodeException = e;
                                }
                            }
                        }
                        // Drops frames still queued after the end. Their tokens stay in the queue
                        // until the next start clears it, or until the error and cancel path below
                        // clears it.
                        encodeHandler.removeMessages(3);

                        // An error reaches the listener with the progress so far, and then cancel
                        // stops both threads. A started run that ends without error reports
                        // onError with a null exception.
                        if (encodeException != null) {
                            if (listener != null) {
                                listener.onError(encodeProgress, encodeException);
                            }
                            cancel();
                        } else if (encodeStarted && listener != null) {
                            listener.onError(encodeProgress, null);
                        }
                        encodeStarted = false;

                        // Error or cancel also releases the EGL context and quits the encode
                        // thread, so no further start is handled; a normal finish keeps both.
                        if (encodeException != null || message.what == 6) {
                            // Frees a decode thread blocked in put, so it reaches the queued cancel.
                            pendingSyncs.clear();
                            eglContext.release();
                            encodeThread.quit();
                        }
                        return true;
                }
            } catch (Exception e) {
                LogUtils.error(e);
                Message errorMessage = Message.obtain();
                errorMessage.what = 5;
                errorMessage.obj = e;
                encodeHandler.sendMessageAtFrontOfQueue(errorMessage);
                return true;
            }
            return false;
        }
    };
    private final FrameConfig exportConfig;
    /**
     * Encode progress from 0 to 1; reset at each start and raised in onFrameReady.
     */
    private volatile float encodeProgress;
    private ExportListener listener;
    /**
     * Decode progress from 0 to 1; raised for each rendered frame and set to 1 when rendering
     * finishes.
     */
    private volatile float progress;
    private int qualityLevel = 2;
    /**
     * Read and written only on the decode thread; encodeStarted is used only on the encode thread.
     */
    private boolean decodeStarted;
    private boolean encodeStarted;
    private long encodeStartTime;
    private long decodeStartTime;
    private volatile int durationMs;

    public VideoExporter(Timeline timeline, FrameConfig exportConfig) {
        super(timeline);
        this.exportConfig = exportConfig;
        decoder = new VideoChainRenderer(timeline, exportConfig);
        // Must be built after the renderer, whose GL context it shares.
        eglContext = new EglManager(decoder.getGlContext(), true);

        decodeThread = new HandlerThread("VideoExporterDecodeThread");
        encodeThread = new HandlerThread("VideoExporterEncodeThread");
        decodeThread.start();
        encodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), decodeCallback);
        encodeHandler = new Handler(encodeThread.getLooper(), encodeCallback);

        // Both threads are running and have message 1 queued before the constructor returns, so
        // initialisation always comes before any start.
        decodeHandler.sendEmptyMessage(1);
        encodeHandler.sendEmptyMessage(1);
    }

    /**
     * 开始: the encode thread starts the decode thread once its encoder runs, as AudioExporter does
     * (a frame before it, or one removed by an earlier run's end, would leave its token behind).
     */
    public void start() {
        encodeHandler.sendEmptyMessage(2);
    }

    /**
     * 结束
     */
    public void finish() {
        // Also called on the decode thread when rendering ends. The encode thread's message 4
        // queues behind the frames already sent, so they are encoded before end of input.
        decodeHandler.sendEmptyMessage(4);
        encodeHandler.sendEmptyMessage(4);
    }

    /**
     * 取消
     */
    public void cancel() {
        // Both cancels jump their queues, so pending frames are skipped. The encode side releases
        // the encoder, and both threads quit.
        Message decodeCancel = Message.obtain();
        decodeCancel.what = 6;
        decodeHandler.sendMessageAtFrontOfQueue(decodeCancel);
        Message encodeCancel = Message.obtain();
        encodeCancel.what = 6;
        encodeHandler.sendMessageAtFrontOfQueue(encodeCancel);
    }

    /**
     * 监听
     */
    public void setListener(ExportListener listener) {
        // Read on the encode thread at start and end, and in the encoder callbacks.
        this.listener = listener;
    }

    @Override
    public void onFrameReady(CodecOutputFrame frame) {
        // durationMs is written on the decode thread, hence volatile. Zero means no frame has
        // been counted yet, so progress stays 0.
        float deltaProgress = durationMs > 0 ? frame.getTimeMs() * 1.0f / durationMs : 0;
        // Same max-and-clamp as decode progress: output at 4000 ms of a 10000 ms timeline gives
        // 0.4, and any later, smaller value is ignored.
        encodeProgress = Math.max(MathUtils.clamp(deltaProgress, 0f, 1f), encodeProgress);
        if (listener != null) {
            listener.onProgress(encodeProgress, frame);
        }
    }

    @Override
    public void onFormatChanged(MediaFormat mediaFormat) {
        if (listener != null) {
            listener.onFormatChanged(mediaFormat);
        }
    }

    /**
     * Zero until the decode thread handles its first frame.
     */
    public int getDurationMs() {
        return durationMs;
    }

    /**
     * 导出回调
     */
    public interface ExportListener {
        void onStart();

        void onProgress(float progress, CodecOutputFrame frame);

        void onError(float progress, Exception exception);

        void onFormatChanged(MediaFormat mediaFormat);
    }
}
