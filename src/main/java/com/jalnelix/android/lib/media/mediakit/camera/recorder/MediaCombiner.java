/*
 * Joins the clips in inputPaths into one MP4 on a background thread that start spawns. run waits
 * out paused or stopping, opens one extractor per clip and keeps one video and one audio format.
 * It adds those formats as muxer tracks on a temp file, then copies each clip's samples with
 * timestamps shifted by the time already written. A clean finish moves the temp file to the target
 * and posts onSuccess; a stop deletes it and posts onStop; failures post onError. The four flags
 * are guarded by the object's monitor and reset in run's finally block, except stopped, which
 * stays set.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.fenvolin.util.MediaFileCompatUtil;
import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaCombiner implements CombineRecorder, Runnable {

    /**
     * run iterates this same list object, so adding or clearing paths while it runs changes what
     * it reads.
     */
    private List<String> inputPaths = new ArrayList<>();
    private String outputPath;
    /**
     * Rotation hint in degrees for MediaMuxer.setOrientationHint.
     */
    private int orientation;
    private CombineRecorderListener listener;

    private boolean running = false;
    private boolean paused = false;
    private boolean stopping = false;
    private boolean stopped = false;


    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void run() {

        MediaMuxer muxer = null;
        String tempPath = null;
        // Keyed by clip index; holds only clips with an audio or video track, each removed once
        // copied, and finally releases any left.
        Map<Integer, MediaExtractor> extractors = new HashMap<>();
        long startTime = System.currentTimeMillis();


        try {


            // Holds the thread while paused or stopping is set. It only continues once both are
            // cleared and the object is notified, and returns once stopped is set.
            while (true) {
                synchronized (this) {
                    if (stopped) {
                        // Returning here still runs finally, which resets the flags; no callback
                        // is posted.
                        return;
                    }
                    if (!paused && !stopping) {
                        break;
                    }
                    // pause's notify wakes this, but paused stays set until a run's finally clears
                    // it, so a run waiting here leaves only on stop or when an earlier run ends.
                    wait();
                }
            }

            handler.post(this::notifyStarted);


            List<String> videoPaths = inputPaths;

            String targetPath;

            if (TextUtils.isEmpty(outputPath)) {
                targetPath = CombineRecorder.createTempFile();
            } else {
                targetPath = outputPath;
            }

            // Writing to a temp path keeps the target untouched until the final move.
            tempPath = FileUtils.createTempPath(targetPath);

            List<String> types = new ArrayList<>();
            types.add("video");
            types.add("audio");
            muxer = new MediaMuxer(tempPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientation);

            int inputBufferSize = 0;
            long duration = 0;
            MediaExtractor extractor;
            Map<String, MediaFormat> formatMap = new HashMap<>();
            // For each type, formatMap keeps the format of the last clip that has it, and
            // inputBufferSize takes the largest declared max input size. duration sums every
            // matched track, audio and video alike, and serves only as the progress denominator.
            for (int i = 0; i < videoPaths.size(); i++) {
                extractor = createExtractor(videoPaths.get(i));
                Iterator<String> its = types.iterator();
                String type;
                MediaFormat format;
                while (its.hasNext()) {
                    type = its.next();
                    int track = findTrack(extractor, type);
                    if (track >= 0) {
                        format = extractor.getTrackFormat(track);
                        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            inputBufferSize = Math.max(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), inputBufferSize);
                        }
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            duration += format.getLong(MediaFormat.KEY_DURATION);
                        }
                        extractors.put(i, extractor);
                        formatMap.put(type, extractor.getTrackFormat(track));
                    }
                }
                // A clip with neither track is released here and skipped in the copy loop.
                if (!extractors.containsKey(i)) {
                    extractor.release();
                }
            }

            if (formatMap.size() == 0) {
                throw new IllegalArgumentException("can not find audio or video track");
            }
            if (inputBufferSize == 0) {
                throw new IllegalArgumentException("can not find audio or video maxInputSize");
            }
            if (duration == 0) {
                throw new IllegalArgumentException("can not find audio or video all duration");
            }

            int track;
            Map<String, Integer> outputTracks = new HashMap<>();


            Iterator<String> outTrackTypeIterator = formatMap.keySet().iterator();
            while (outTrackTypeIterator.hasNext()) {
                String type = outTrackTypeIterator.next();
                // Tracks are added in formatMap's key order; the returned indices map each type to
                // its output track.
                track = muxer.addTrack(formatMap.get(type));
                if (track >= 0) {
                    outputTracks.put(type, track);
                }
            }

            muxer.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Twice the largest declared sample size; readSampleData writes from offset 0 after
            // each rewind.
            ByteBuffer buffer = ByteBuffer.allocate(inputBufferSize * 2).order(ByteOrder.nativeOrder());
            long total = 0;
            long progress = 0;
            // The label lets an early finish leave both the sample loop and the clip loop.
            combine:
            for (int i = 0; i < videoPaths.size(); i++) {
                extractor = extractors.get(i);
                if (extractor == null) {
                    continue;
                }
                // Maps source track index to output track; samples of other tracks get null and
                // are skipped.
                SparseArray<Integer> indexes = new SparseArray<>();
                for (String type : types) {
                    int srcTrack = findTrack(extractor, type);
                    Integer muxerTrack = outputTracks.get(type);
                    if (srcTrack >= 0 && muxerTrack != null) {
                        indexes.put(srcTrack, muxerTrack);
                        extractor.selectTrack(srcTrack);
                    }
                }

                long sampleTime = 0;

                long maxTime = 0;
                int bufferSize = 0;
                // readSampleData returns -1 at the end of the clip, ending the loop.
                while (bufferSize >= 0) {
                    buffer.rewind();


                    bufferSize = extractor.readSampleData(buffer, 0);
                    sampleTime = extractor.getSampleTime();
                    track = extractor.getSampleTrackIndex();
                    Integer muxerTrack = indexes.get(track);

                    if (bufferSize >= 0 && muxerTrack != null && muxerTrack >= 0) {


                        // Example: after a clip ending at 2,000,000 µs, total is 2,011,111, so a
                        // sample at 500,000 µs gives progress 2,511,111, and dividing by duration
                        // is capped at 1. A progress post is queued for each sample written.
                        progress = Math.max(progress, total + sampleTime);
                        float p = Math.min((float) progress / duration, 1f);
                        handler.post(() -> notifyProgress(p));


                        bufferInfo.offset = 0;
                        bufferInfo.size = bufferSize;
                        bufferInfo.presentationTimeUs = total + sampleTime;
                        bufferInfo.flags = 0;
                        // The extractor's sync flag is carried over as a key frame flag.
                        if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            bufferInfo.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        }
                        muxer.writeSampleData(muxerTrack, buffer, bufferInfo);
                        // Largest sample time seen in this clip across its tracks, used as the
                        // clip's length.
                        maxTime = Math.max(sampleTime, maxTime);

                        // isRecording turns false after pause or stop.
                        if (!isRecording() && maxTime > 333333L) {
                            //已不在合成状态，且已写入超过 333333 微秒时提前结束
                            total = total + maxTime;
                            break combine;
                        }
                    }

                    extractor.advance();

                }
                //片段之间间隔 11111 微秒
                total = total + 11111;

                // A clip whose last sample is at 2,000,000 µs moves total from 0 to 2,011,111,
                // where the next clip's first sample lands.
                total = total + maxTime;
                extractor.release();
                // Removed so finally does not release it a second time.
                extractors.remove(i);
            }
            // A stopping or stopped run deletes the temp file and posts onStop without finishing
            // the muxer.
            if (stopping || stopped) {
                FileUtils.deletePath(tempPath);
                handler.post(this::notifyStopped);
            } else if (!stopped) {
                muxer.stop();
                if (FileUtils.moveFile(tempPath, targetPath)) {
                    LogUtils.verbose(getClass().getSimpleName() + " success mediaTime " + total / 1000000f + ", path " + targetPath + ", take time " + (System.currentTimeMillis() - startTime) / 1000f);
                    long mediaTime = total;
                    // mediaTime is in microseconds and includes the 11111 µs added after the last
                    // clip, unless the copy ended early.
                    handler.post(() -> notifySuccess(mediaTime, targetPath));
                } else {
                    // The throw goes to the catch below, which deletes the temp file and posts
                    // onError.
                    throw new RuntimeException("rename file fail " + tempPath);
                }
            }

        } catch (Exception e) {
            // Reached by the input checks, a clip that can't be opened, muxer failures or the
            // failed move.
            FileUtils.deletePath(tempPath);
            LogUtils.verbose(getClass().getSimpleName() + " fail \n" + Log.getStackTraceString(e));
            handler.post(() -> notifyError(e));
        } finally {
            // Release errors are ignored so every extractor still gets released.
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                }
            }

            Iterator<MediaExtractor> extractorIterator = extractors.values().iterator();
            while (extractorIterator.hasNext()) {
                try {
                    extractorIterator.next().release();
                } catch (Exception e) {
                }
            }

            // Clears the flags so start can run again, and wakes any thread waiting on this
            // object.
            synchronized (this) {
                running = false;
                paused = false;
                stopping = false;
                this.notifyAll();
            }
        }
    }

    private void notifyStarted() {

        if (listener != null) {
            listener.onStart(this);
        }
    }

    private void notifyProgress(float progress) {

        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    private void notifyStopped() {

        if (listener != null) {
            listener.onStop(this);
        }
    }

    private void notifySuccess(long duration, String path) {

        if (listener != null) {
            listener.onSuccess(this, duration, path);
        }
    }

    private void notifyError(Exception e) {

        if (listener != null) {
            listener.onError(this, e);
        }
    }

    /**
     * Opens the path through the content resolver's video URI. A path that can't be opened fails
     * the combine, so no clip is left out of a file reported as made.
     */
    private MediaExtractor createExtractor(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            Context context = MediaKit.getAppContext();
            Uri uri = MediaFileCompatUtil.Query.videoContentUri(context, path);
            ContentResolver resolver = MediaKit.getAppContext().getContentResolver();
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
                extractor.setDataSource(descriptor.getFileDescriptor());
            }
        } catch (Exception e) {
            extractor.release();
            throw new IllegalArgumentException("can not open " + path, e);
        }
        return extractor;
    }

    /**
     * Returns the first track whose MIME type starts with the given prefix, so "video" matches a
     * "video/avc" track; -1 when none matches or reading formats throws.
     */
    private int findTrack(MediaExtractor extractor, String mimeType) {
        try {
            int n = extractor.getTrackCount();
            for (int i = 0; i < n; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (matchesMime(format, mimeType)) {
                    return i;
                }
            }
        } catch (Exception e) {

        }
        return -1;
    }

    private boolean matchesMime(MediaFormat format, String mimeType) {
        if (format == null || TextUtils.isEmpty(mimeType)) {
            return false;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        return mime != null && mime.startsWith(mimeType);
    }

    @Override
    public synchronized void start() {
        // running prevents a second thread for the same start; once stopped, start does nothing.
        if (stopped || running) {
            return;
        }
        running = true;
        new Thread(this).start();
    }

    @Override
    public synchronized void pause() {
        if (stopped || !running) {
            return;
        }
        // Clearing running lets start spawn a new thread, which waits in run's loop until this
        // run's finally clears paused.
        running = false;
        paused = true;
        this.notify();
    }

    @Override
    public synchronized void stop() {
        if (stopped) {
            return;
        }

        running = false;
        // stopped is never cleared, so this combiner can't be started again; notifyAll wakes a run
        // waiting in its loop so it returns.
        stopped = true;
        this.notifyAll();
    }

    @Override
    public synchronized boolean isRecording() {
        return running && !stopped && !paused && !stopping;
    }

    public void addInputPath(String path) {
        // Empty paths are ignored; clips are joined in the order added, duplicates included.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        inputPaths.add(path);
    }

    public void clearInputPaths() {
        inputPaths.clear();
    }

    public void setListener(CombineRecorderListener listener) {
        this.listener = listener;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
