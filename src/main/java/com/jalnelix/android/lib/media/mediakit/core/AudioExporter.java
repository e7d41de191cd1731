/*
 * Renders the timeline's audio into frames on one background thread and feeds them to an AAC
 * encoder on a second one, reporting to an ExportListener. start() reaches the encode thread
 * first, which builds the encoder, starts a drain loop that reposts itself and then tells the
 * decode thread to seek to zero and read frames one message at a time. Each frame goes to the
 * encode thread inside a message, and a bounded token queue shared by both threads caps how many
 * frames wait for the encoder. End, error and cancel messages finish both threads; errors and
 * cancel jump the queues.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.core.math.MathUtils;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioEncoder;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioSpec;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.CodecOutputFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameSource;
import com.jalnelix.android.lib.media.mediakit.core.codec.AacEncoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.render.OverlayRenderer;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * After a normal end neither thread quits and the encoder is recreated on the next start, so
 * start() can run the export again; only an error or cancel quits the threads.
 */
class AudioExporter extends RenderBase implements FrameSource.Listener {

    private final Handler encodeHandler;
    private final HandlerThread encodeThread;
    private final Handler decodeHandler;
    private final HandlerThread decodeThread;
    private final OverlayRenderer renderer;
    private final AudioSpec source;

    /**
     * Holds one token for each frame sent to the encode thread. The decode thread puts a token for
     * each frame and the encoder's consume callback polls one, so at most 10 frames wait between
     * the threads. The stored value is never read.
     */
    private final BlockingQueue pendingBuffers = new ArrayBlockingQueue(10);

    private AudioEncoder encoder;
    /**
     * Each flag is read and written only on its own thread (encoding on the encode thread,
     * decoding on the decode thread), so a repeated start message is ignored while a run is
     * active.
     */
    private boolean encoding;
    private boolean decoding;

    private ExportListener listener;
    /**
     * Written by the decode thread and read from other threads, so it is volatile. It stays 0
     * until the first frame is read.
     */
    private volatile int durationMs;
    /**
     * Both progress values only grow during a run, through Math.max, and are reset to 0 by the
     * start messages.
     */
    private volatile float encodeProgress;
    private volatile float decodeProgress;
    private long encodeStartTime;
    private long decodeStartTime;

    // Decode messages: 1 init, 2 start, 3 read next frame, 4 end, 5 error, 6 cancel
    private final Handler.Callback decodeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // The constructor queues this message first, so renderer.start() runs before
                    // any frame is read.
                    case 1:
                        renderer.start();
                        break;
                    case 2:
                        if (decoding) return true;
                        decoding = true;
                        decodeProgress = 0;
                        decodeStartTime = System.currentTimeMillis();
                        renderer.seek(0);

                        // Tokens left over from an earlier run are dropped so the new run starts
                        // with all 10 slots free.
                        pendingBuffers.clear();
                        decodeHandler.sendEmptyMessage(3);
                        return true;
                    case 3:
                        // Guards against a read message that outlives the run, since end, error
                        // and cancel clear decoding.
                        if (!decoding) return true;
                        context.relayout();

                        // Read after relayout() on every frame, so progress always divides by the
                        // current duration.
                        durationMs = renderer.getDuration();
                        // A fresh frame for each read, because the previous one was handed to the
                        // encode thread and may still be queued there.
                        AudioFrame audioFrame = AudioFrame.create(source.getFrameSize());
                        renderer.apply(audioFrame);
                        // Example: getTimeMs() 5 with durationMs 10 gives 0.5, clamped to [0,
                        // 1].
                        float progress1 = MathUtils.clamp(1.0f * audioFrame.getTimeMs() / durationMs, 0, 1);
                        // Math.max keeps progress from moving backwards if a later frame carries
                        // an earlier time.
                        decodeProgress = Math.max(progress1, decodeProgress);

                        // The token is put before the frame is queued, so the encode thread's poll
                        // for that frame always finds it. If 10 tokens are pending, put blocks
                        // this thread, and the messages queued behind it wait too.
                        pendingBuffers.put(1);
                        Message.obtain(encodeHandler, 3, audioFrame).sendToTarget();

                        renderer.advance();
                        // When the renderer is finished, the frame just sent is the last one;
                        // signalEndOfStream() queues the end messages behind it, so the encode
                        // thread encodes that frame before it drains to the end.
                        if (renderer.isFinished()) {
                            decodeProgress = 1.0f;
                            LogUtils.debug("audio decode success cost time: " + (System.currentTimeMillis() - decodeStartTime) / 1000.0f + "s");
                            signalEndOfStream();
                        } else {
                            // Reposting instead of looping lets end, error and cancel messages,
                            // which go to the front of the queue, run between frames.
                            decodeHandler.sendEmptyMessage(3);
                        }
                        return true;
                    case 4:
                    case 5:
                    case 6:
                        // Clearing decoding and removing pending reads stops the frame loop. On a
                        // normal end (case 4) the renderer keeps running, so a later start() can
                        // seek it back to 0.
                        decoding = false;
                        decodeHandler.removeMessages(3);
                        Exception innerException = null;
                        try {
                            if (msg.what == 5) {
                                innerException = (Exception) msg.obj;
                            }
                            if (msg.what != 4) {
                                renderer.stop();
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            innerException = innerException != null ? innerException : e;
                        }

                        // A failure, either an error message or a renderer.stop() that throws,
                        // goes to the front of the encode queue so the encoder is released and the
                        // listener told before any queued frame is encoded.
                        if (innerException != null) {
                            Message message = Message.obtain();
                            message.what = 6;
                            message.obj = innerException;
                            encodeHandler.sendMessageAtFrontOfQueue(message);
                        }

                        // The thread quits after a failure or a cancel, but not after a normal
                        // end.
                        if (innerException != null || msg.what == 6) {
                            decodeThread.quit();
                        }
                        return true;
                    default:
                        return false;
                }
            } catch (Exception e) {
                // Any exception inside a case, including an interrupted put(), becomes a
                // front-of-queue error message, so case 5 runs next.
                LogUtils.error(e);
                Message message = Message.obtain();
                message.what = 5;
                message.obj = e;
                decodeHandler.sendMessageAtFrontOfQueue(message);
            }
            return true;
        }
    };

    // Encode messages: 1 init, 2 start, 3 encode frame, 4 drain, 5 end, 6 error, 7 cancel
    private final Handler.Callback encodeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        break;
                    case 2:
                        if (encoding) return true;
                        encoding = true;
                        encodeStartTime = System.currentTimeMillis();
                        encodeProgress = 0;
                        // onStart is called on the encode thread, before the encoder is built.
                        if (listener != null) listener.onStart();
                        // Channel count, bit depth and sample rate come from the same AudioSpec
                        // the renderer uses, with the AAC MIME type.
                        encoder = new AudioEncoder(new AacEncoderConfig.Builder()
                                .setChannelCount(source.getChannelCount())
                                .setMimeType("audio/mp4a-latm")
                                .setBitDepth(source.getBitDepth())
                                .setSampleRate(source.getSampleRate())
                                .build());
                        encoder.start();
                        encoder.setListener(AudioExporter.this);
                        encoder.setConsumeListener(consumeListener);
                        // The drain loop starts before the decode thread is told to read, so
                        // encoder output is pulled as soon as frames arrive.
                        encodeHandler.sendEmptyMessage(4);
                        decodeHandler.sendEmptyMessage(2);
                        return true;
                    case 3:
                        // A frame that arrives after the run has ended is dropped here.
                        if (encoding) {
                            AudioFrame frame = (AudioFrame) msg.obj;
                            encoder.encodeFrame(frame);
                        }
                        return true;
                    case 4:
                        if (encoding) {
                            // Each drain pass reposts itself, so the thread alternates drain
                            // passes with queued frame messages until an end case removes message
                            // 4.
                            encoder.drainOnce();
                            encodeHandler.sendEmptyMessage(4);
                        }
                        return true;
                    case 5:
                    case 6:
                    case 7:
                        // Clearing the tokens unblocks a decode thread stuck in put(), so it can
                        // reach its own end or cancel message.
                        pendingBuffers.clear();
                        Exception innerException = null;
                        try {
                            if (msg.what == 6) {
                                innerException = (Exception) msg.obj;
                            }
                            if (msg.what == 5 && encoding) {
                                // On a normal end the encoder gets end-of-stream and is drained in
                                // a loop until isDone() before it is released.
                                encoder.signalEndOfStream();
                                while (!encoder.isDone()) {
                                    encoder.drainOnce();
                                }
                                // Progress is forced to 1 only if decoding reached the end, so a
                                // run ended early by a direct signalEndOfStream() call does not
                                // report completion.
                                if (decodeProgress == 1.0f) encodeProgress = 1.0f;
                                LogUtils.debug("audio encode success cost time: " + (System.currentTimeMillis() - encodeStartTime) / 1000.0f + "s");
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            innerException = innerException != null ? innerException : e;
                        } finally {
                            try {
                                // Release runs on every end path, even when draining throws. A
                                // release failure is reported only if nothing failed earlier.
                                if (encoder != null) {
                                    encoder.release();
                                    encoder = null;
                                }
                            } catch (Exception e) {
                                LogUtils.error(e);
                                if (innerException == null) innerException = e;
                            }
                        }

                        // Stops the drain loop and drops stale frames so nothing queued runs
                        // against the released encoder.
                        encodeHandler.removeMessages(3);
                        encodeHandler.removeMessages(4);

                        // On failure the listener gets the exception and cancel() shuts both
                        // threads down. Without a failure, a run that was active (a normal end or
                        // a cancel) gets onError with a null exception.
                        if (innerException != null) {
                            if (listener != null) listener.onError(encodeProgress, innerException);
                            cancel();
                        } else if (encoding && listener != null) {
                            listener.onError(encodeProgress, null);
                        }
                        encoding = false;
                        if (innerException != null || msg.what == 7) {
                            encodeThread.quit();
                        }
                        return true;
                    default:
                        return false;
                }
            } catch (Exception e) {
                // Any exception inside a case is sent as message 6 to the front, ahead of queued
                // frames.
                LogUtils.error(e);
                Message message = Message.obtain();
                message.what = 6;
                message.obj = e;
                encodeHandler.sendMessageAtFrontOfQueue(message);
            }
            return true;
        }
    };
    /**
     * Each call frees exactly one token, whatever count it receives, which lets a blocked decode
     * thread go on.
     */
    private AudioEncoder.ConsumeListener consumeListener = new AudioEncoder.ConsumeListener() {
        @Override
        public void onConsume(int count) {
            pendingBuffers.poll();
        }
    };

    /**
     * Both threads start here and get their init messages before any caller can send start.
     */
    public AudioExporter(Timeline context, AudioSpec source) {
        super(context);
        this.source = source;

        renderer = new OverlayRenderer(context, source);

        decodeThread = new HandlerThread("AudioExporterDecodeThread");
        encodeThread = new HandlerThread("AudioExporterEncodeThread");
        decodeThread.start();
        encodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), decodeCallback);
        encodeHandler = new Handler(encodeThread.getLooper(), encodeCallback);
        decodeHandler.sendEmptyMessage(1);
        encodeHandler.sendEmptyMessage(1);
    }

    /**
     * The encode thread starts the decode thread once its encoder runs, so no frame comes before
     * it, nor while an earlier run's end is still draining (case 3 would drop the frame, or case 5
     * remove it, and leave its token behind).
     */
    public void start() {
        encodeHandler.sendEmptyMessage(2);
    }

    /**
     * Both end messages go to the back of their queues, so a frame the decode thread already sent
     * is encoded before the encode thread drains.
     */
    public void signalEndOfStream() {
        decodeHandler.sendEmptyMessage(4);
        encodeHandler.sendEmptyMessage(5);
    }

    /**
     * Both messages go to the front, so cancellation runs before any queued frame or drain pass.
     */
    public void cancel() {
        Message decodeMessage = Message.obtain();
        decodeMessage.what = 6;
        decodeHandler.sendMessageAtFrontOfQueue(decodeMessage);

        Message encodeMessage = Message.obtain();
        encodeMessage.what = 7;
        encodeHandler.sendMessageAtFrontOfQueue(encodeMessage);
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFrameReady(CodecOutputFrame frame) {
        // Guards against division by zero before the first frame is read. Example: getTimeMs() 3
        // with durationMs 12 gives 0.25.
        float progress2 = durationMs > 0 ? 1.0f * frame.getTimeMs() / durationMs : 0;
        // Clamped to [0, 1] and never lowered, so late or out-of-order output times cannot move
        // progress back.
        encodeProgress = Math.max(MathUtils.clamp(progress2, 0, 1F), encodeProgress);
        // Copying the field to a local means a concurrent setListener(null) between the check and
        // the call cannot cause a null dereference.
        ExportListener listener = this.listener;
        if (listener != null) listener.onProgress(encodeProgress, frame);
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        ExportListener listener = this.listener;
        if (listener != null) listener.onFormat(format);
    }

    public int getDurationMs() {
        return durationMs;
    }

    /**
     * onStart and onError are called on the encode thread, not the main thread. onError with a
     * null exception marks an end without failure.
     */
    public interface ExportListener {

        void onStart();

        void onProgress(float progress, CodecOutputFrame frame);

        void onError(float progress, Exception e);

        void onFormat(MediaFormat newFormat);
    }
}
