/*
 * Exports audio and video tracks into one MPEG-4 file. start() builds a MediaBufferMuxer that runs
 * an audio and a video BufferExporter, each on its own single-thread executor; each prepares its
 * track render, pulls rendered frames through an encode processor and hands encoded formats and
 * samples back to the muxer through BufferExportCallBack. The muxer coordinates the two threads
 * with three CyclicBarriers sized to the exporter count: all tracks are added before MediaMuxer
 * starts, all exporters finish before it stops and the temp file is copied to the output path, and
 * all terminate before it is released. Renders are configured through the setters and read on the
 * exporter threads once start() runs, and every listener call is posted to the main looper.
 */
package com.jalnelix.android.lib.media.mediakit.v2.exporter;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.AtomicUtils;
import com.jalnelix.android.lib.media.mediakit.util.ErrorCodeUtils;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.SampleBuffer;
import com.jalnelix.android.lib.media.mediakit.v2.processor.AudioEncodeProcessor;
import com.jalnelix.android.lib.media.mediakit.v2.processor.VideoEncodeProcessor;
import com.jalnelix.android.lib.media.mediakit.v2.processor.WDAudioEncodeProcessor;
import com.jalnelix.android.lib.media.mediakit.v2.processor.WDVideoEncodeProcessor;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioFrameTransform;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoFrameTransform;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDAudioTrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDVideoTrackRender;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WDMediaExporter2 implements MediaExporter {
    /**
     * At most one thread, which exits after 30 ms idle since the core size is 0; tasks queue
     * without bound, and as an instance field every exporter object gets its own pair of
     * executors.
     */
    private final Executor AUDIO_THREAD_EXECUTOR = new ThreadPoolExecutor(
            0,
            1,
            30,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            r -> new Thread(r, "AudioExporterThread")
    );
    /**
     * Same shape as the audio executor, so the video encode loop never shares a thread with the
     * audio one.
     */
    private final Executor VIDEO_THREAD_EXECUTOR = new ThreadPoolExecutor(
            0,
            1,
            30,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            r -> new Thread(r, "VideoExporterThread")
    );

    /**
     * Renders supply format parameters, durations and frames; the exporters read them on their own
     * threads and release them in onTerminate.
     */
    private AudioTrackRender audioTrackRender;
    private VideoTrackRender videoTrackRender;
    private String outputPath;
    /**
     * Non-null while an export is in flight; set and cleared under this object's monitor in
     * start() and stop(), and also cleared by the muxer's release barrier once both exporters have
     * terminated.
     */
    private volatile MediaBufferMuxer mediaBufferMuxer;
    private MediaExporter.ExportProcessListener mediaExportListener;
    /**
     * Every listener notification is posted here so listeners run on the main thread rather than
     * on the exporter threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public WDMediaExporter2() {
        this(new WDAudioTrackRender(), new WDVideoTrackRender());
    }

    public WDMediaExporter2(AudioTrackRender audioTrackRender, VideoTrackRender videoTrackRender) {
        this.audioTrackRender = audioTrackRender;
        this.videoTrackRender = videoTrackRender;
    }

    @Override
    public void prepare() {

    }

    @Override
    public void setDuration(long duration) {
        // Forwarded to both renders; each exporter later passes its render's duration to its
        // encoder, and the muxer sums them for progress.
        audioTrackRender.setDuration(duration);
        videoTrackRender.setDuration(duration);
    }

    /**
     * Does nothing without an output path or while a muxer is active; a completed export clears
     * mediaBufferMuxer in its release barrier, so a new start() works afterwards.
     */
    @Override
    public synchronized void start() {
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        if (mediaBufferMuxer != null) {
            return;
        }
        mediaBufferMuxer = new MediaBufferMuxer(outputPath, new VideoBufferExporter(), new AudioBufferExporter());
        // Only submits each exporter to its executor, so this returns before any encoding happens.
        mediaBufferMuxer.start();
    }

    /**
     * Flags both exporters and breaks the start and stop barriers; muxer release, temp file
     * deletion and onExportStop happen later on the exporter threads. Clearing the field at once
     * lets start() create a new muxer right away.
     */
    @Override
    public synchronized void stop() {
        if (mediaBufferMuxer != null) {
            mediaBufferMuxer.terminate();
            mediaBufferMuxer = null;
        }
    }

    @Override
    public void setOutputSource(String path) {
        outputPath = path;
    }

    @Override
    public void setOutputSource(File file) {
        // A null file leaves any earlier path in place.
        if (file == null) {
            return;
        }
        outputPath = file.getAbsolutePath();
    }

    @Override
    public void setExportProcessListener(ExportProcessListener exportProcessListener) {
        mediaExportListener = exportProcessListener;
    }

    @Override
    public void setBackgroundColor(int color) {
        videoTrackRender.setBackgroundColor(color);
    }

    @Override
    public void setWidth(int width) {
        videoTrackRender.setWidth(width);
    }

    @Override
    public void setHeight(int height) {
        videoTrackRender.setHeight(height);
    }

    @Override
    public void addTrack(AudioTrack track) {
        audioTrackRender.addTrack(track);
    }

    @Override
    public void addTrack(VideoTrack track) {
        videoTrackRender.addTrack(track);
    }

    @Override
    public void setClipTexture(boolean textureClip) {
        videoTrackRender.setTextureClip(textureClip);
    }

    @Override
    public void removeTrack(AudioTrack track) {
        audioTrackRender.removeTrack(track);
    }

    @Override
    public void removeTrack(VideoTrack track) {
        videoTrackRender.removeTrack(track);
    }

    @Override
    public void setFrameTransform(AudioFrameTransform audioFrameTransform) {
        audioTrackRender.setFrameTransform(audioFrameTransform);
    }

    @Override
    public void setFrameTransform(VideoFrameTransform videoFrameTransform) {
        videoTrackRender.setFrameTransform(videoFrameTransform);
    }

    /**
     * BufferExporter
     */
    abstract class BufferExporter implements Runnable {
        /**
         * run() moves NEW to STARTED once, terminate() moves to TERMINATING and the end of run()
         * moves to TERMINATED; only STARTED counts as running.
         */
        private static final int STATE_NEW = 1;
        private static final int STATE_STARTED = 2;
        private static final int STATE_TERMINATING = 3;
        private static final int STATE_TERMINATED = 4;

        /**
         * Atomic because terminate() is called from other threads (stop() and the muxer's onError)
         * while run() polls isRunning() on the executor thread.
         */
        private final AtomicInteger state = new AtomicInteger(STATE_NEW);
        private final Executor executor;
        private BufferExportCallBack bufferExportCallBack;

        public BufferExporter(Executor executor) {
            this.executor = executor;
        }

        public void setBufferExportCallBack(BufferExportCallBack bufferExportCallBack) {
            this.bufferExportCallBack = bufferExportCallBack;
        }

        /**
         * Only queues the task; queuing it again is harmless because the NEW-to-STARTED check in
         * run() fails the second time.
         */
        public void start() {
            executor.execute(this);
        }

        @Override
        public final void run() {
            // If the state has already left NEW (run before, or terminated first), the method
            // returns before the try block, so none of the hooks or callbacks fire.
            if (!AtomicUtils.expectAndSet(state, STATE_NEW, STATE_STARTED)) {
                return;
            }
            try {
                onStart();
                // The callback runs after onStart() and before onRun(), so the muxer is already in
                // ADD_TRACK when the encoders report their formats.
                if (bufferExportCallBack != null) bufferExportCallBack.onStart(this);
                onRun();
                // After terminate() the encode loop exits with state TERMINATING, so finishing is
                // skipped and the muxer never stops or copies the output; only the terminate path
                // below runs.
                if (isRunning()) {
                    onFinish();
                    if (bufferExportCallBack != null) bufferExportCallBack.onFinish(this);
                }
            } catch (Exception e) {
                // onError forwards to the callback only while still running, so exceptions thrown
                // after terminate() are dropped.
                onError(e);
            } finally {
                // Reached on success, error and terminate alike; the hook and the callback's
                // onTerminate run when the AtomicUtils call succeeds, and the muxer's onTerminate
                // then blocks on its release barrier until every exporter arrives.
                if (AtomicUtils.expectNotAndSet(state, STATE_TERMINATED, STATE_TERMINATED)) {
                    onTerminate();
                    if (bufferExportCallBack != null) bufferExportCallBack.onTerminate(this);
                }
            }
        }

        protected void onStart() {

        }

        protected abstract void onRun();

        protected void onFinish() {

        }

        protected abstract void onTerminate();

        /**
         * False after terminate(), which is what ends the encode loops and silences format, sample
         * and error forwarding.
         */
        public boolean isRunning() {
            return getState() == STATE_STARTED;
        }

        /**
         * Only flags the exporter; the encode loop notices at its next isRunning() check, so an
         * encode() already in progress completes first.
         */
        public void terminate() {
            AtomicUtils.expectNotAndSet(state, STATE_TERMINATED, STATE_TERMINATING);
        }

        public int getState() {
            return state.get();
        }

        public abstract long getDuration();

        /**
         * Called from the encode processor's format callback; forwarding stops once the exporter
         * leaves STARTED.
         */
        protected void onOutputMediaFormat(MediaFormat mediaFormat) {
            if (!isRunning()) {
                return;
            }
            if (bufferExportCallBack == null) {
                return;
            }
            bufferExportCallBack.onOutputMediaFormat(this, mediaFormat);
        }

        protected void onOutputSampleBuffer(SampleBuffer sampleBuffer) {
            if (!isRunning()) {
                return;
            }
            if (bufferExportCallBack == null) {
                return;
            }
            bufferExportCallBack.onOutputSampleBuffer(this, sampleBuffer);
        }

        protected void onError(Exception exception) {
            if (!isRunning()) {
                return;
            }
            if (bufferExportCallBack == null) {
                return;
            }
            bufferExportCallBack.onError(this, exception);
        }

    }

    /**
     * AudioBufferExporter
     */
    class AudioBufferExporter extends BufferExporter {

        private AudioEncodeProcessor audioEncodeProcessor;

        //<editor-fold desc="AudioBufferExporter">
        public AudioBufferExporter() {
            super(AUDIO_THREAD_EXECUTOR);
        }

        @Override
        public long getDuration() {
            return audioTrackRender.getDuration();
        }


        /**
         * Prepares the render, derives an AAC encoder input format from its sample rate, channel
         * count and bit depth, and pumps encoded samples until the encoder reports its end or the
         * exporter is terminated.
         */
        @Override
        public void onRun() {
            audioTrackRender.prepare();
            int sampleRate = audioTrackRender.getSampleRate();
            int channelCount = audioTrackRender.getChannelCount();
            int bitNum = audioTrackRender.getBitNum();
            int pcmEncodingFormat;
            // Bit depth selects the PCM encoding: 32 maps to float, 8 to 8-bit, and every other
            // value, 24 for example, falls back to 16-bit.
            if (bitNum == 32) {
                pcmEncodingFormat = AudioFormat.ENCODING_PCM_FLOAT;
            } else if (bitNum == 8) {
                pcmEncodingFormat = AudioFormat.ENCODING_PCM_8BIT;
            } else {
                pcmEncodingFormat = AudioFormat.ENCODING_PCM_16BIT;
            }
            // audio/mp4a-latm is the AAC MIME type, so the muxer receives an AAC track.
            MediaFormat encodeFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
            encodeFormat.setInteger("pcm-encoding", pcmEncodingFormat);

            audioEncodeProcessor = new WDAudioEncodeProcessor();
            audioEncodeProcessor.setInputFormat(encodeFormat);
            // Format changes go through the exporter's own gate, so a track reaches the muxer only
            // while this exporter is running.
            audioEncodeProcessor.setOutputFormatChangeCallBack(mediaFormat -> onOutputMediaFormat(mediaFormat));
            audioEncodeProcessor.setFrameInterval(audioTrackRender.getFrameInterval());
            // The encoder pulls its input: for each timestamp it requests, the render produces the
            // frame.
            audioEncodeProcessor.setInputFrameProvider(ptsUS -> audioTrackRender.render(ptsUS));
            audioEncodeProcessor.prepare();
            audioEncodeProcessor.setDuration(audioTrackRender.getDuration());
            // encode() results are forwarded unchecked; the muxer's onOutputSampleBuffer drops
            // null, codec-config, negative-timestamp and empty end-of-stream buffers.
            while (true) {
                if (!isRunning()) {
                    break;
                }
                if (audioEncodeProcessor.isEnd()) {
                    break;
                }
                SampleBuffer sampleBuffer = audioEncodeProcessor.encode();
                onOutputSampleBuffer(sampleBuffer);
            }
        }

        /**
         * Releases the encoder only if onRun got far enough to create it, then the render; runs
         * after errors and terminate as well.
         */
        @Override
        protected void onTerminate() {
            if (audioEncodeProcessor != null) {
                audioEncodeProcessor.release();
            }
            audioTrackRender.release();
        }

        //</editor-fold>
    }

    /**
     * VideoBufferExporter
     */
    class VideoBufferExporter extends BufferExporter {
        VideoEncodeProcessor videoEncodeProcessor;

        //<editor-fold desc="VideoBufferExporter">
        public VideoBufferExporter() {
            super(VIDEO_THREAD_EXECUTOR);
        }

        @Override
        public long getDuration() {
            return videoTrackRender.getDuration();
        }

        /**
         * Prepares the render, caps the encoder size, builds an AVC format with the render's frame
         * rate and pumps encoded frames until the encoder ends or the exporter is terminated.
         */
        @Override
        public void onRun() {
            videoTrackRender.prepare();
            int width = videoTrackRender.getWidth();
            int height = videoTrackRender.getHeight();
            // Cap of 921,600 pixels, three times 640 by 480; larger outputs are scaled down
            // keeping their aspect ratio.
            final int MAX_VIDEO_SIZE = 480 * 640 * 3;
            int pixNum = width * height;
            // The pixel ratio is square-rooted to get a per-side factor. Example: 1920x1080 has
            // 2,073,600 pixels, ratio 0.444, factor 0.667, giving 1280x720. A zero width or height
            // divides to Infinity, so the size is left unchanged.
            double scale = MAX_VIDEO_SIZE * 1.0 / pixNum;
            if (scale < 1) {
                scale = Math.sqrt(scale);
                // Rounds to nearest, then clears the low bit so both sides are even; for example
                // 641.4 becomes 641, then 640.
                width = ((int) (width * scale + 0.5)) / 2 * 2;
                height = ((int) (height * scale + 0.5)) / 2 * 2;
            }
            // This scaled size goes only to the encoder; nothing here passes it back to the
            // render.
            MediaFormat encodeFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            encodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoTrackRender.getFrameRate());
            videoEncodeProcessor = new WDVideoEncodeProcessor();
            videoEncodeProcessor.setInputFormat(encodeFormat);
            videoEncodeProcessor.setFrameInterval(videoTrackRender.getFrameInterval());
            videoEncodeProcessor.setEglContext(videoTrackRender.getEglContext());
            videoEncodeProcessor.setOutputFormatChangeCallBack(mediaFormat -> onOutputMediaFormat(mediaFormat));
            videoEncodeProcessor.setInputFrameProvider(ptsUS -> videoTrackRender.render(ptsUS));
            videoEncodeProcessor.prepare();
            videoEncodeProcessor.setDuration(videoTrackRender.getDuration());

            while (true) {
                if (!isRunning()) {
                    break;
                }
                if (videoEncodeProcessor.isEnd()) {
                    break;
                }
                SampleBuffer sampleBuffer = videoEncodeProcessor.encode();
                onOutputSampleBuffer(sampleBuffer);
            }
        }

        /**
         * Releases the encoder only if onRun created it, then the render.
         */
        @Override
        protected void onTerminate() {
            if (videoEncodeProcessor != null) {
                videoEncodeProcessor.release();
            }
            videoTrackRender.release();
        }
        //</editor-fold>
    }

    /**
     * MediaBufferMuxer
     */
    class MediaBufferMuxer implements BufferExportCallBack {
        /**
         * NEW, then ADD_TRACK at the first exporter start, STARTED when all exporters reach their
         * first sample, WRITE_BUFFER after the first write, STOPPED once all finish, TERMINATED
         * after release; ERROR can replace any state before TERMINATED.
         */
        private static final int MUX_STATE_NEW = 1;
        private static final int MUX_STATE_ADD_TRACK = 2;
        private static final int MUX_STATE_STARTED = 3;
        private static final int MUX_STATE_WRITE_BUFFER = 4;
        private static final int MUX_STATE_ERROR = 5;
        private static final int MUX_STATE_STOPPED = 6;
        private static final int MUX_STATE_TERMINATED = 7;


        private final File outputFile;
        private final File tempFile;
        private MediaMuxer mediaMuxer;
        /**
         * Its size is the party count of all three barriers.
         */
        private final List<BufferExporter> mExporters = new CopyOnWriteArrayList<>();
        /**
         * Exporter to MediaMuxer track index, filled from format callbacks; an exporter without an
         * entry has its samples dropped.
         */
        private final Map<BufferExporter, Integer> trackInfoMap = new ConcurrentHashMap<>();
        /**
         * One BufferInfo per track, reused for every write; its presentationTimeUs holds the
         * track's last accepted timestamp, used for ordering and for progress.
         */
        private final Map<Integer, MediaCodec.BufferInfo> bufferInfoMap = new ConcurrentHashMap<>();
        private final AtomicInteger muxState = new AtomicInteger(MUX_STATE_NEW);
        /**
         * One party per exporter; each barrier action runs on whichever exporter thread arrives
         * last.
         */
        private final CyclicBarrier muxStartCyclic;
        private final CyclicBarrier muxStopCyclic;
        private final CyclicBarrier muxReleaseCyclic;
        /**
         * Last applied progress fraction; written on the main thread when a progress post runs,
         * read on the exporter threads.
         */
        private volatile float currentPercent = 0.0F;
        private long startTime;

        /**
         * Registers itself as callback on each exporter and opens a MediaMuxer on a temp file
         * beside the output; the output file is written only by copying after a successful stop.
         */
        public MediaBufferMuxer(String outputMp4, BufferExporter... bufferExporters) {
            for (BufferExporter exportRunnable : bufferExporters) {
                exportRunnable.setBufferExportCallBack(this);
                mExporters.add(exportRunnable);
            }

            outputFile = new File(outputMp4);
            // Named from the current time in milliseconds plus _temp.mp4, inside the output's
            // directory.
            tempFile = new File(outputFile.getParentFile(), System.currentTimeMillis() + "_temp.mp4");

            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            try {
                tempFile.createNewFile();
                mediaMuxer = new MediaMuxer(tempFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                e.printStackTrace();
                // mediaMuxer stays null and the state is ERROR, so onStart cannot move to
                // ADD_TRACK, no track is added and every sample is dropped for lack of a track
                // index.
                muxState.set(MUX_STATE_ERROR);
                mainHandler.post(() -> {
                    if (mediaExportListener != null) {
                        mediaExportListener.onExportError(e);
                    }
                });
            }

            // Runs once every exporter has added its track and reached its first sample, so all
            // tracks are added before MediaMuxer.start(), which MediaMuxer requires.
            muxStartCyclic = new CyclicBarrier(mExporters.size(), () -> {
                boolean enableWriteSampleBuffer = AtomicUtils.expectAndSet(muxState, MUX_STATE_ADD_TRACK, MUX_STATE_STARTED);
                if (enableWriteSampleBuffer) {
                    mediaMuxer.start();
                }
            });

            // Runs once all exporters finish in WRITE_BUFFER: stops the muxer to finalize the MP4,
            // copies the temp file to the output path, then reports success.
            muxStopCyclic = new CyclicBarrier(mExporters.size(), () -> {
                boolean enable = AtomicUtils.expectAndSet(muxState, MUX_STATE_WRITE_BUFFER, MUX_STATE_STOPPED);
                if (enable) {
                    mediaMuxer.stop();
                    FileUtils.copyFile(tempFile, outputFile);
                    mainHandler.post(() -> {
                        if (mediaExportListener != null) {
                            mediaExportListener.onExportSuccess();
                        }
                    });

                }
            });

            // Runs once all exporters have terminated: releases the muxer, deletes the temp file
            // (after success the copy already holds the result) and reports onExportStop.
            muxReleaseCyclic = new CyclicBarrier(mExporters.size(), () -> {
                boolean enable = AtomicUtils.expectNotAndSet(muxState, MUX_STATE_TERMINATED, MUX_STATE_TERMINATED);
                if (enable) {
                    float takeTime = (System.currentTimeMillis() - startTime) / 1000.0F;
                    LogUtils.verbose("MediaExporter take time: " + takeTime + "s");
                    if (mediaMuxer != null) {
                        mediaMuxer.release();
                    }
                    FileUtils.deleteFile(tempFile);
                    mainHandler.post(() -> {
                        if (mediaExportListener != null) {
                            mediaExportListener.onExportStop();
                        }
                    });
                    // Locks the exporter so this cannot interleave with start() or stop(), and
                    // clears the field only if it still points at this muxer, leaving a newer
                    // export started after stop() untouched.
                    synchronized (WDMediaExporter2.this) {
                        if (mediaBufferMuxer == this) {
                            mediaBufferMuxer = null;
                        }
                    }
                }
            });
        }


        public int getState() {
            return muxState.get();
        }

        public void start() {
            for (BufferExporter exporter : mExporters) {
                exporter.start();
            }
        }

        /**
         * Flags the exporters, then breaks the start and stop barriers so a thread waiting there
         * gets BrokenBarrierException and moves on to its terminate path; the release barrier is
         * not reset, because the threads still meet there for cleanup.
         */
        public void terminate() {
            for (BufferExporter exporter : mExporters) {
                exporter.terminate();
            }
            muxStartCyclic.reset();
            muxStopCyclic.reset();
        }


        @Override
        public void onStart(BufferExporter exportRunnable) {
            // Called by each exporter; only the first moves NEW to ADD_TRACK, so startTime and
            // onExportStart happen once per export.
            boolean enable = AtomicUtils.expectAndSet(muxState, MUX_STATE_NEW, MUX_STATE_ADD_TRACK);
            if (enable) {
                startTime = System.currentTimeMillis();
                mainHandler.post(() -> {
                    if (mediaExportListener != null) {
                        mediaExportListener.onExportStart();
                    }
                });
            }
        }


        @Override
        public void onOutputMediaFormat(BufferExporter exportRunnable, MediaFormat mediaFormat) {
            // Tracks can only be added before the muxer starts, so a format arriving in any other
            // state is ignored.
            if (getState() != MUX_STATE_ADD_TRACK) {
                return;
            }
            int track = mediaMuxer.addTrack(mediaFormat);
            // A negative index leaves this exporter without a track entry.
            if (track < 0) {
                return;
            }
            trackInfoMap.put(exportRunnable, track);
            bufferInfoMap.put(track, new MediaCodec.BufferInfo());
        }


        @Override
        public void onOutputSampleBuffer(BufferExporter exportRunnable, SampleBuffer writeBuffer) {
            if (writeBuffer == null) {
                return;
            }
            // Codec config data already travels in the MediaFormat given to addTrack, so these
            // buffers are not written as samples.
            if ((writeBuffer.getFlags() & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                return;
            }
            // Negative timestamps, end-of-stream markers without data and empty buffers are never
            // written.
            if (writeBuffer.getPresentationTimeUs() < 0 || (writeBuffer.isEndOfStream() && writeBuffer.getSize() <= 0) || writeBuffer.getBuffer() == null) {
                return;
            }
            Integer index = trackInfoMap.get(exportRunnable);
            MediaCodec.BufferInfo bufferInfo = index == null ? null : bufferInfoMap.get(index);
            if (index == null || bufferInfo == null) {
                return;
            }

            try {
                // Each exporter's first sample blocks here until the others reach theirs, and the
                // barrier action starts the muxer. A broken barrier after stop or error only
                // prints the trace and continues; the state check below decides whether anything
                // is written.
                if (getState() == MUX_STATE_ADD_TRACK) {
                    muxStartCyclic.await();
                }
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            long oldPresentationTimeUs = bufferInfo.presentationTimeUs;
            long newPresentationTimeUs = writeBuffer.getPresentationTimeUs();
            // Per-track timestamps may not go backwards: an earlier sample is logged and dropped,
            // while an equal one is accepted.
            if (newPresentationTimeUs < oldPresentationTimeUs) {
                LogUtils.warn("writeSampleData presentationTimeUs new < old " + newPresentationTimeUs + "," + oldPresentationTimeUs);
                return;
            }
            bufferInfo.size = writeBuffer.getSize();
            bufferInfo.presentationTimeUs = newPresentationTimeUs;
            bufferInfo.offset = writeBuffer.getOffset();
            bufferInfo.flags = writeBuffer.getFlags();

            // Progress is the sum of each track's latest timestamp over the sum of exporter
            // durations. Example: audio at 5,000,000 and video at 4,000,000 against durations of
            // 10,000,000 each gives 9,000,000 / 20,000,000 = 0.45. A zero total duration leaves
            // progress at 0.
            long allPresentUs = 0;
            for (MediaCodec.BufferInfo info : bufferInfoMap.values()) {
                allPresentUs += info.presentationTimeUs;
            }
            float percent = 0;
            long duration = 0;
            for (BufferExporter exporter : mExporters) {
                duration += exporter.getDuration();
            }
            if (duration > 0) {
                percent = allPresentUs * 1.0F / duration;
            }
            float finalPercent = percent;
            // Posts only when progress is at least 0.01 above the last value applied on the main
            // thread; currentPercent changes inside the post, so several posts can queue before it
            // catches up.
            if (percent - currentPercent >= 0.01) {
                mainHandler.post(() -> {
                    currentPercent = finalPercent;
                    if (mediaExportListener != null) {
                        mediaExportListener.onExportProcess(currentPercent);
                    }
                });
            }

            // Writes only after the start barrier action has started the muxer; in ERROR or later
            // states the timestamp was still recorded above but nothing is written.
            if (getState() == MUX_STATE_WRITE_BUFFER || getState() == MUX_STATE_STARTED) {
                mediaMuxer.writeSampleData(index, writeBuffer.getBuffer(), bufferInfo);
            }

            // The first write moves STARTED to WRITE_BUFFER, which onFinish needs before it waits
            // to stop the muxer.
            AtomicUtils.expectAndSet(muxState, MUX_STATE_STARTED, MUX_STATE_WRITE_BUFFER);
        }


        /**
         * Marks the export failed unless already terminated, breaks the start and stop barriers to
         * free any waiting thread, posts the error and terminates every exporter so they reach the
         * release barrier.
         */
        @Override
        public void onError(BufferExporter exportRunnable, final Exception e) {
            boolean enable = AtomicUtils.expectNotAndSet(muxState, MUX_STATE_TERMINATED, MUX_STATE_ERROR);
            muxStartCyclic.reset();
            muxStopCyclic.reset();
            if (enable) {
                mainHandler.post(() -> {
                    Exception tempE = e;
                    // On API 21 and up a MediaCodec.CodecException is replaced by a
                    // RuntimeException carrying ErrorCodeUtils' message, with the exception's own
                    // cause, not the exception itself, as cause.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (e instanceof MediaCodec.CodecException) {
                            MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                            String errorMsg = ErrorCodeUtils.getErrorMessage(codecException);
                            tempE = new RuntimeException(errorMsg, e.getCause());
                        }
                    }
                    if (mediaExportListener != null) {
                        mediaExportListener.onExportError(tempE);
                    }
                });

                for (BufferExporter exporter : mExporters) {
                    exporter.terminate();
                }
            }
        }


        @Override
        public void onFinish(BufferExporter exportRunnable) {
            try {
                // Only an export that wrote at least one sample waits to stop the muxer; otherwise
                // nothing is finalized and the exporter goes straight to termination.
                if (getState() == MUX_STATE_WRITE_BUFFER) {
                    float takeTime = (System.currentTimeMillis() - startTime) / 1000.0F;
                    LogUtils.verbose("MediaExporter Thread:" + Thread.currentThread().getName() + " take time -> " + takeTime + "s");
                    // Blocks until all exporters have finished; the last one to arrive runs the
                    // stop-and-copy action.
                    muxStopCyclic.await();
                }
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTerminate(BufferExporter exportRunnable) {
            try {
                // Each exporter waits here for the others; once the release action has set
                // TERMINATED, later callers skip the wait.
                if (getState() != MUX_STATE_TERMINATED) {
                    muxReleaseCyclic.await();
                }
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Callbacks the muxer receives from the exporters' run() and from their encode processors,
     * each tagged with the exporter it concerns.
     */
    interface BufferExportCallBack {
        void onStart(BufferExporter exportRunnable);

        void onOutputMediaFormat(BufferExporter exportRunnable, MediaFormat mediaFormat);

        void onOutputSampleBuffer(BufferExporter exportRunnable, SampleBuffer writeBuffer);

        void onError(BufferExporter exportRunnable, Exception e);

        void onFinish(BufferExporter exportRunnable);

        void onTerminate(BufferExporter exportRunnable);
    }

}
