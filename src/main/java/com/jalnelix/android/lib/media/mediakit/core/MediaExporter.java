/*
 * Encodes a Timeline into an MPEG-4 file by running a video and an audio exporter and muxing their
 * output on its own HandlerThread. The public start, stop and cancel calls and the encoder
 * callbacks become numbered messages to muxHandler, so the muxer and the pending-sample lists are
 * used only on that thread. Samples are held until both track formats are known, then the muxer
 * starts and the held samples are written, while a 10-slot permit queue per track throttles each
 * encoder callback. Output goes to a temp file and is copied to outputPath on success, and
 * listener callbacks are posted to the main thread.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.math.MathUtils;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioSpec;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.CodecOutputFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameConfig;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.PipelineResources;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MediaExporter extends RenderBase  {
    private final VideoExporter videoEncoder;
    private final AudioExporter audioEncoder;
    /**
     * Encoded frames waiting to be written. They build up until muxerStarted, because MediaMuxer
     * accepts samples only after every track is added and start is called.
     */
    private final List<CodecOutputFrame> pendingAudioSamples = new ArrayList<>();
    private final List<CodecOutputFrame> pendingVideoSamples = new ArrayList<>();
    /**
     * Each queue holds one token per sample handed to the mux thread but not yet written. put
     * blocks the encoder callback once 10 are outstanding, and the mux thread frees a slot with
     * poll after each write.
     */
    private final BlockingQueue audioPermits = new ArrayBlockingQueue(10);
    private final BlockingQueue videoPermits = new ArrayBlockingQueue(10);
    /**
     * Every ExportListener callback is posted through this handler, so listeners always run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final private HandlerThread muxThread;
    final private Handler muxHandler;
    /**
     * Reused for every progress update. removeCallbacks before post leaves at most one pending
     * update, carrying the latest value.
     */
    final private ProgressRunnable progressRunnable = new ProgressRunnable();
    private ExportListener listener;
    private MediaMuxer muxer;
    /**
     * -1 means that encoder's format has not been added yet; the muxer starts once both are set.
     */
    private int audioTrack = -1;
    private int videoTrack = -1;
    /**
     * Written on the mux thread and read on the encoder callback threads to decide whether to take
     * a permit.
     */
    private volatile boolean muxerStarted;
    private long startTime;
    private File tempFile;
    /**
     * Set per track by message 5; once both are true, message 7 (success) is queued.
     */
    private boolean videoDone = false;
    private boolean audioDone = false;
    /**
     * Set by message 2 and cleared by messages 6 to 9 on the mux thread. start() reads it on the
     * caller's thread, but only the check inside message 2 is decisive, because two start calls
     * can both pass the first check before either message runs.
     */
    private volatile boolean exporting;
    /**
     * progress never falls during a run: it takes the larger of its old value and the mean of the
     * two track values, so video 0.6 and audio 0.4 give 0.5.
     */
    private float progress, videoProgress, audioProgress;
    private String outputPath;

    public MediaExporter(final Timeline timeline, AudioSpec audioConfig, FrameConfig frameConfig) {
        super(timeline);
        videoEncoder = new VideoExporter(timeline, frameConfig);
        audioEncoder = new AudioExporter(timeline, audioConfig);
        audioEncoder.setListener(audioListener);
        videoEncoder.setListener(videoListener);

        // The mux thread starts here and runs until a cancel or an error quits it; message 1 does
        // nothing.
        muxThread = new HandlerThread("MediaExporterMuxThread");
        muxThread.start();
        muxHandler = new Handler(muxThread.getLooper(), messageCallback);
        muxHandler.sendEmptyMessage(1);
    }

    public MediaExporter(Timeline timeline) {
        this(timeline, new AudioSpec.AudioSpecBuilder().build(), new FrameConfig.Builder().build());
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public void start() {
        if (exporting) {
            return;
        }

        // Message 2 is queued before the encoders start, so the muxer exists before any format or
        // sample message from them is handled on the same queue.
        muxHandler.sendEmptyMessage(2);
        videoEncoder.start();
        audioEncoder.start();
    }

    public void stop() {
        // Both encoders are asked to finish, then message 6 discards pending samples, deletes the
        // temp file without copying it and reports onStop. Messages already queued ahead of it are
        // handled first.
        videoEncoder.finish();
        audioEncoder.signalEndOfStream();
        muxHandler.sendEmptyMessage(6);
    }

    public void cancel() {
        videoEncoder.cancel();
        audioEncoder.cancel();
        // Message 9 also releases PipelineResources and quits the mux thread, so later messages to
        // muxHandler are not handled.
        muxHandler.sendEmptyMessage(9);
    }

    private final AudioExporter.ExportListener audioListener = new AudioExporter.ExportListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onFormat(MediaFormat format) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = format;
            muxHandler.sendMessage(msg);
        }

        @Override
        public void onProgress(float progress, CodecOutputFrame info) {
            Message msg = Message.obtain();
            msg.what = 4;
            msg.obj = info;
            muxHandler.sendMessage(msg);

            try {
                // Blocks this encoder callback while 10 of its samples are still unwritten by the
                // started muxer (before it starts, the other encoder's format may still wait on
                // this thread: a stopped run's last samples after a restart).
                if (muxerStarted) audioPermits.put(1);
            } catch (InterruptedException e) {
                LogUtils.error(e);
            }
        }

        @Override
        public void onError(float progress, Exception e) {
            // A non-null exception becomes message 8. A null one with progress exactly 1.0 marks
            // the audio track done (message 5, arg1 2). Any other call is ignored.
            if (e != null) {
                Message msg = Message.obtain();
                msg.what = 8;
                msg.obj = e;
                muxHandler.sendMessage(msg);
            } else if (progress == 1.0f) {
                // audio track finished
                Message msg = Message.obtain();
                msg.what = 5;
                msg.arg1 = 2;
                muxHandler.sendMessage(msg);
            }
        }
    };

    private final VideoExporter.ExportListener videoListener = new VideoExporter.ExportListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = format;
            muxHandler.sendMessage(msg);
        }

        @Override
        public void onProgress(float progress, CodecOutputFrame info) {
            Message msg = Message.obtain();
            msg.what = 4;
            msg.obj = info;
            muxHandler.sendMessage(msg);

            try {
                if (muxerStarted) videoPermits.put(1);
            } catch (InterruptedException e) {
                LogUtils.error(e);
            }
        }

        @Override
        public void onError(float progress, Exception e) {
            if (e != null) {
                Message msg = Message.obtain();
                msg.what = 8;
                msg.obj = e;
                muxHandler.sendMessage(msg);
            } else if (progress == 1.0f) {
                // video track finished
                Message msg = Message.obtain();
                msg.what = 5;
                msg.arg1 = 1;
                muxHandler.sendMessage(msg);
            }

        }
    };

    private final Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            try {
                int what = msg.what;
                switch (what) {
                    // init
                    case 1:
                        return true;

                    // start
                    case 2: {
                        // A start message that arrives while an export is running is ignored.
                        if (exporting) {
                            return true;
                        }

                        exporting = true;
                        progress = 0;
                        videoProgress = 0;
                        audioProgress = 0;
                        videoTrack = -1;
                        audioTrack = -1;
                        startTime = System.currentTimeMillis();
                        // The temp name comes from the current time in milliseconds, under the
                        // app's external files "video" directory; mkdir creates only that last
                        // directory.
                        final File tempFile = new File(MediaKit.getAppContext().getExternalFilesDir("video"), System.currentTimeMillis() + ".tmp");
                        tempFile.getParentFile().mkdir();
                        MediaExporter.this.tempFile = tempFile;
                        MediaExporter.this.tempFile.createNewFile();
                        muxer = new MediaMuxer(MediaExporter.this.tempFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        // Tokens left over from an earlier run are dropped, so the new run starts
                        // with all 10 slots free on each track.
                        audioPermits.clear();
                        videoPermits.clear();

                        mainHandler.post(() -> notifyStart());
                        return true;
                    }

                    // output format of an encoder
                    case 3:
                        // Formats that arrive after the muxer has started, or outside an export,
                        // are skipped, because MediaMuxer accepts addTrack only before start.
                        if (muxerStarted || !exporting) {
                            return true;
                        }

                        MediaFormat format = (MediaFormat) msg.obj;
                        // The track kind is read from the MIME string: one containing "video" sets
                        // videoTrack and one containing "audio" sets audioTrack.
                        final String formatName = format.getString(MediaFormat.KEY_MIME).toLowerCase();
                        int track = muxer.addTrack(format);

                        if (formatName.contains("video")) {
                            videoTrack = track;
                        } else if (formatName.contains("audio")) {
                            audioTrack = track;
                        }

                        // Both tracks must exist before start; until then, samples only queue up.
                        if ((videoTrack != -1) && (audioTrack != -1)) {
                            muxer.start();
                            LogUtils.debug("media export start");
                            muxerStarted = true;
                        }
                        return true;

                    // encoded sample
                    case 4:
                        if(!exporting) {
                            return true;
                        }

                        // Frames of type 2 go to the audio list and every other CodecOutputFrame
                        // goes to the video list.
                        if(msg.obj instanceof CodecOutputFrame) {
                            if(((CodecOutputFrame) msg.obj).getFrameType() == 2) {
                                pendingAudioSamples.add((CodecOutputFrame) msg.obj);
                            } else {
                                pendingVideoSamples.add((CodecOutputFrame) msg.obj);
                            }
                        }

                        // Once the muxer has started, pending audio is written before pending
                        // video. Each frame is recycled after its write, and one permit is
                        // returned per frame, which wakes an encoder callback blocked in put.
                        if (muxerStarted) {
                            for (CodecOutputFrame frame : pendingAudioSamples) {
                                muxer.writeSampleData(audioTrack, frame.getBuffer(), frame.getBufferInfo());
                                float thisProgress = 0;
                                if(audioEncoder.getDurationMs() > 0) {
                                    // Ratio of getTimeMs() to getDurationMs(), e.g. 3 over 12
                                    // gives 0.25. A zero total leaves 0.
                                    thisProgress = frame.getTimeMs() * 1.0f / audioEncoder.getDurationMs();
                                }

                                // Clamped to 0..1 and never lowered, so an out-of-order timestamp
                                // cannot move it back. For example, 15 over 12 gives 1.25, which
                                // is stored as 1.
                                audioProgress = Math.max(MathUtils.clamp(thisProgress, 0, 1), audioProgress);
                                frame.recycle();
                                audioPermits.poll();
                            }
                            pendingAudioSamples.clear();

                            for (CodecOutputFrame frame : pendingVideoSamples) {
                                muxer.writeSampleData(videoTrack, frame.getBuffer(), frame.getBufferInfo());
                                float thisProgress = 0;
                                if (videoEncoder.getDurationMs() > 0) {
                                    thisProgress = frame.getTimeMs() * 1.0f / videoEncoder.getDurationMs();
                                }
                                videoProgress = Math.max(MathUtils.clamp(thisProgress, 0, 1), videoProgress);
                                frame.recycle();
                                videoPermits.poll();
                            }
                            pendingVideoSamples.clear();
                            progress = Math.max(progress, (videoProgress + audioProgress) / 2.0f);
                        }

                        // Posted even before the muxer starts, in which case it repeats the last
                        // value.
                        progressRunnable.setProgress(progress);
                        mainHandler.removeCallbacks(progressRunnable);
                        mainHandler.post(progressRunnable);
                        return true;

                    // one track finished (arg1: 2 audio, 1 video)
                    case 5:
                        // Track-done messages outside an export are dropped. Message 7 is queued
                        // behind any sample messages already waiting, so those are handled first.
                        if (exporting) {
                            if (msg.arg1 == 2) {
                                audioDone = true;
                            } else if (msg.arg1 == 1) {
                                videoDone = true;
                            }

                            if (videoDone && audioDone) {
                                muxHandler.sendEmptyMessage(7);
                            }
                        }
                        return true;

                    // 6 stop, 7 success, 8 error, 9 cancel
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Shared teardown. Pending frames are recycled and both permit queues are
                        // emptied, which releases any encoder callback blocked in put.
                        try {
                            Exception exception = null;

                            try {
                                for (CodecOutputFrame frame : pendingAudioSamples) {
                                    frame.recycle();
                                    audioPermits.poll();
                                }
                                pendingAudioSamples.clear();
                                audioPermits.clear();
                                for (CodecOutputFrame frame : pendingVideoSamples) {
                                    frame.recycle();
                                    videoPermits.poll();
                                }
                                pendingVideoSamples.clear();
                                videoPermits.clear();

                                if(what == 8) {
                                    exception = (Exception) msg.obj;
                                }

                                // Only a success with a started muxer produces output: stop
                                // finalises the MP4, then the old file at outputPath is deleted,
                                // the parent directories are made, and the temp file is copied
                                // over and removed. If outputPath was never set, this step throws
                                // and the exception is handled by the catch below.
                                if (what == 7 && muxerStarted) {
                                    muxer.stop();
                                    muxer.release();
                                    muxer = null;

                                    FileUtils.deletePath(outputPath);
                                    File outputFile = new File(outputPath);
                                    outputFile.getParentFile().mkdirs();
                                    FileUtils.copyFile(tempFile, outputFile);
                                    tempFile.delete();
                                    progress = 1;
                                    tempFile = null;

                                    LogUtils.debug("media export success cost time: "
                                            + (System.currentTimeMillis() - startTime) / 1000f + "s");
                                }
                            } catch (Exception e) {
                                LogUtils.error(e);

                                if (exception == null) {
                                    exception = e;
                                }
                            } finally {
                                // Runs on every path. After a success, tempFile and muxer are
                                // already null, so this cleans up only after a stop, a cancel or
                                // an error.
                                try {
                                    FileUtils.deleteFile(tempFile);

                                    if (muxer != null) {
                                        muxer.release();
                                    }
                                    muxer = null;
                                } catch (Exception e) {
                                    LogUtils.error(e);

                                    if (exception == null) {
                                        exception = e;
                                    }
                                }
                            }

                            // Sample messages still queued from this run are dropped, and the
                            // flags are reset so the next message 2 can begin a fresh export.
                            muxHandler.removeMessages(4);
                            exporting = false;
                            muxerStarted = false;
                            videoDone = false;
                            audioDone = false;

                            // Only an error or a cancel quits the mux thread; after a stop or a
                            // success the thread keeps running and start can be called again.
                            if (exception != null || what == 9) {
                                PipelineResources.releaseAll();
                                muxThread.quit();
                            }

                            if (exception != null) {
                                final Exception finalException = exception;
                                mainHandler.post(() -> notifyError(finalException));
                                // The encoders are stopped directly: the mux thread has just quit,
                                // so the listener sees only onError.
                                videoEncoder.cancel();
                                audioEncoder.cancel();
                            } else if (what == 7) {
                                mainHandler.post(() -> notifySuccess());
                            }else if (what == 6) {
                                mainHandler.post(() -> notifyStop());
                            } else if (what == 9) {
                                mainHandler.post(() -> notifyCancel());
                            }
                            return true;
                        } catch (Exception e) {
                            LogUtils.error(e);
                            msg = Message.obtain();
                            msg.what = 8;
                            msg.obj = e;
                            muxHandler.sendMessageAtFrontOfQueue(msg);
                            return true;
                        }
                    default:
                        return false;
                }
            } catch (Exception e) {
                LogUtils.error(e);
                msg = Message.obtain();
                msg.what = 8;
                msg.obj = e;
                muxHandler.sendMessageAtFrontOfQueue(msg);
                return true;
            }
        }

        // These notifiers run on the main thread through mainHandler and do nothing when no
        // listener is set.
        private void notifyStart() {
            if (listener != null) {
                listener.onStart();
            }
        }

        private void notifyError(Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }


        private void notifySuccess() {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        private void notifyStop() {
            if (listener != null) {
                listener.onStop();
            }
        }

        private void notifyCancel() {
            if (listener != null) {
                listener.onCancel();
            }
        }


    };

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    class ProgressRunnable implements Runnable {
        /**
         * Volatile because it is set on the mux thread and read on the main thread in run.
         */
        private volatile float progress;

        ProgressRunnable() {
        }

        void setProgress(float progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }

    /**
     * Every method is invoked on the main thread.
     */
    public interface ExportListener {
        public void onStart();

        public void onProgress(float progress);

        public void onError(Exception e);

        public void onSuccess();

        public void onStop();

        public void onCancel();
    }
}
