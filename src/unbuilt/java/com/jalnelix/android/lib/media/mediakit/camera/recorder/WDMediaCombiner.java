/*
 * Combines a list of media files into one MPEG-4 file by copying their encoded samples, without
 * re-encoding, on a background thread. start() launches run() on a new thread. run() opens a
 * MediaExtractor per clip and collects one video and one audio track format. It writes every
 * clip's samples through one MediaMuxer into a temporary file, shifting timestamps past the
 * previous clip, and then moves that file to the destination. stop(), cancel() and release() set
 * flags and notify under this object's monitor; run() polls them through isProgressing() and
 * checks them after the copy loop. Every callback is posted to the main looper.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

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

import java.io.File;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDMediaCombiner implements Runnable, MediaCombiner {
    private static final String VIDEO_NAME = "video";
    private static final String AUDIO_NAME = "audio";
    private String destPath;
    /**
     * Lifecycle flags set under this object's monitor. stated marks a combine as running, stopping
     * and canceling hold a request until run() ends, and release is never cleared once set.
     */
    private boolean stated = false;
    private boolean stopping = false;
    private boolean canceling = false;
    private boolean release = false;

    private MediaCombineCallBack mediaCombineCallBack;
    private int outputRotation;
    /**
     * Bound to the main looper, so each callback posted from run() reaches the listener on the
     * main thread.
     */
    private Handler handler;
    /**
     * Clips in the order they are combined; run() iterates this same list, not a copy, so adding
     * or clearing during a combine changes what it reads.
     */
    private List<String> dataPathList = new ArrayList<>();

    public WDMediaCombiner() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * An empty location is ignored and leaves any earlier destination in place; with none set,
     * run() asks MediaCombiner.createNewFile() for a path.
     */
    @Override
    public void setOutputSource(String location) {
        if (TextUtils.isEmpty(location)) {
            return;
        }
        this.destPath = location;
    }

    @Override
    public void setOutputSource(File file) {
        if (file == null) {
            return;
        }
        this.destPath = file.getAbsolutePath();
    }

    @Override
    public void addDataSource(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        dataPathList.add(path);
    }

    @Override
    public void addDataSource(File file) {
        if (file == null) {
            return;
        }
        dataPathList.add(file.getAbsolutePath());
    }

    @Override
    public void clearDataSource() {
        dataPathList.clear();
    }

    @Override
    public void setMediaCombineCallBack(MediaCombineCallBack combineCallBack) {
        this.mediaCombineCallBack = combineCallBack;
    }

    @Override
    public void setOutputRotation(int outputRotation) {
        this.outputRotation = outputRotation;
    }

    /**
     * Runs the whole combine on the calling thread. Any exception deletes the temporary file and
     * is reported through onCombineFail, and the finally block releases the muxer and any
     * extractors still held.
     */
    @Override
    public void run() {
        String destPath;
        MediaMuxer mediaMuxer = null;
        Map<Integer, MediaExtractor> extractorMap = new HashMap<>();
        long startTime = System.currentTimeMillis();
        long timeUs = 0;
        long progressTimeUs = 0;
        String errorFilePath = null;
        try {
            // A start() after stop() or cancel() can launch this thread while the previous run is
            // still finishing; it waits here until that run's finally block clears the flags and
            // calls notifyAll().
            synchronized (this) {
                while (stopping || canceling) {
                    wait();
                }
            }
            handler.post(() -> {
                if (mediaCombineCallBack != null) {
                    mediaCombineCallBack.onCombineStart(WDMediaCombiner.this);
                }
            });
            List<String> pathList = this.dataPathList;
            destPath = TextUtils.isEmpty(this.destPath) ? MediaCombiner.createNewFile() : this.destPath;
            // Samples go to a temporary path that is moved to destPath only after the muxer stops,
            // so a failed or cancelled run deletes the temp file rather than leaving a partial
            // destPath.
            String tempFile = FileUtils.createTempPath(destPath);
            int maxInputSize = 0;
            long allDurationUs = 0;
            errorFilePath = tempFile;
            //find audio/video name
            List<String> mimeList = new ArrayList<>();
            mimeList.add(VIDEO_NAME);
            mimeList.add(AUDIO_NAME);

            mediaMuxer = new MediaMuxer(tempFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer accepts only 0, 90, 180 or 270 degrees and throws
            // IllegalArgumentException otherwise, which ends in the catch below.
            mediaMuxer.setOrientationHint(outputRotation);

            Map<String, MediaFormat> trackFormatMap = new HashMap<>();
            Map<String, Integer> trackIndexMap = new HashMap<>();
            //prepare extractor
            for (int k = 0; k < pathList.size(); k++) {
                String loaclPath = pathList.get(k);
                MediaExtractor extractor = this.createExtractor(loaclPath);
                //查找需要的
                for (String name : mimeList) {
                    int trackIndex = this.findTrack(extractor, name);
                    if (trackIndex < 0) {
                        continue;
                    }
                    MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
                    if (mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        // The shared read buffer must fit the biggest sample of any matched track.
                        maxInputSize = Math.max(mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE),
                                maxInputSize);
                    }
                    if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                        // Durations of every matched track are added, audio and video alike, and
                        // progress is measured against this sum.
                        allDurationUs += mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    }
                    extractorMap.put(k, extractor);
                    // One format per name: a later clip's format replaces an earlier one, so the
                    // muxer tracks take the last matching clip's formats.
                    trackFormatMap.put(name, extractor.getTrackFormat(trackIndex));

                }
                // A clip with neither track is released now and skipped in the copy pass.
                if (!extractorMap.containsKey(k)) {
                    extractor.release();
                }
            }
            // Each of these throws into the catch, so onCombineFail receives the message.
            if (trackFormatMap.size() == 0) {
                throw new IllegalArgumentException("can not find audio or video track");
            }
            if (maxInputSize == 0) {
                throw new IllegalArgumentException("can not find audio or video maxInputSize");
            }
            if (allDurationUs == 0) {
                throw new IllegalArgumentException("can not find audio or video all duration");
            }

            //add track format to muxer
            for (String name : trackFormatMap.keySet()) {
                MediaFormat mediaFormat = trackFormatMap.get(name);
                int trackIndex = mediaMuxer.addTrack(mediaFormat);
                if (trackIndex >= 0) {
                    trackIndexMap.put(name, trackIndex);
                }
            }
            mediaMuxer.start();
            //start combine
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Sized at twice the largest KEY_MAX_INPUT_SIZE and reused for every sample; a largest
            // value of 100000 gives a 200000-byte buffer.
            ByteBuffer inputBuffer = ByteBuffer.allocate(2 * maxInputSize)
                    .order(ByteOrder.nativeOrder());
            // Labelled so a stop can leave both the sample loop and the clip loop at once.
            combine:
            for (int k = 0; k < pathList.size(); k++) {
                MediaExtractor extractor = extractorMap.get(k);
                if (extractor == null) {
                    continue;
                }
                // Maps this clip's extractor track index to the muxer track index; only tracks in
                // it are selected and written.
                SparseArray<Integer> extractorIndexArray = new SparseArray<>();
                for (String name : mimeList) {
                    int trackIndex = findTrack(extractor, name);
                    Integer muxIndex = trackIndexMap.get(name);
                    if (trackIndex >= 0 && muxIndex != null) {
                        extractorIndexArray.put(trackIndex, muxIndex);
                        extractor.selectTrack(trackIndex);
                    }
                }
                int size = 0;
                long sampleTimeUs = 0;
                long saveTimeUs = 0;
                do {
                    inputBuffer.rewind();
                    // At end of stream readSampleData returns a negative size. The skip branch
                    // advances and continue re-tests size >= 0, which ends this clip's loop.
                    size = extractor.readSampleData(inputBuffer, 0);
                    sampleTimeUs = extractor.getSampleTime();
                    int trackIndex = extractor.getSampleTrackIndex();
                    Integer muxIndex = extractorIndexArray.get(trackIndex);
                    if (size < 0 || muxIndex == null || muxIndex < 0) {
                        extractor.advance();
                        continue;
                    }
                    // With 2000000 us of earlier clips, a sample at 500000 us and allDurationUs of
                    // 5000000, the factor is 0.5; it is capped at 1.
                    progressTimeUs = timeUs + sampleTimeUs;
                    float progressFactor = Math.min((float) progressTimeUs / allDurationUs, 1F);
                    handler.post(() -> {
                        if (mediaCombineCallBack != null) {
                            mediaCombineCallBack.onCombineProcess(WDMediaCombiner.this, progressFactor);
                        }
                    });
                    bufferInfo.offset = 0;
                    bufferInfo.size = size;
                    // Shifting by timeUs places this clip's timestamps after all earlier clips' in
                    // the output.
                    bufferInfo.presentationTimeUs = timeUs + sampleTimeUs;
                    bufferInfo.flags = 0;
                    // Only the key-frame flag is carried over from the extractor's sample flags.
                    if ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    }
                    mediaMuxer.writeSampleData(muxIndex, inputBuffer, bufferInfo);
                    // Ends as the largest sample time written from this clip, used as its length
                    // when offsetting the next clip.
                    saveTimeUs = Math.max(sampleTimeUs, saveTimeUs);
                    // stopped: finish the whole combine once at least a third of a second is written
                    if (!isProgressing() && saveTimeUs > 1000 * 1000 / 3) {
                        // 1000 * 1000 / 3 is integer arithmetic, 333333 us; the partial clip's
                        // length is still added so the success callback reports the media time
                        // written.
                        timeUs += saveTimeUs;
                        break combine;
                    }
                    extractor.advance();
                } while (size >= 0);
                timeUs += saveTimeUs;
                // A fixed 11111 us is added on top of the last sample time, so a next clip whose
                // first sample time is 0 starts 11111 us after this clip's last written sample.
                timeUs += (11111);
                extractor.release();
                // Removed from the map so the finally block does not release it a second time.
                extractorMap.remove(k);
            }
            // Cancel or release returns before muxer stop and rename, so destPath is not produced.
            if (canceling || release) {
                FileUtils.deletePath(tempFile);
                handler.post(() -> {
                    if (mediaCombineCallBack != null) {
                        mediaCombineCallBack.onCombineCancel(WDMediaCombiner.this);
                    }
                });
                return;
            }
            if (!release) {
                // stop() finishes the MP4 in the temp file; it has to run before the move so the
                // moved file is complete.
                mediaMuxer.stop();
                String newDestPath = destPath;
                if (!FileUtils.moveFile(tempFile, newDestPath)) {
                    throw new RuntimeException("rename file fail " + tempFile);
                }
                float time = (System.currentTimeMillis() - startTime) / 1000F;
                LogUtils.verbose(getClass().getSimpleName() + " success"
                        + " mediaTime " + (timeUs / (1000 * 1000F)) + ", path " + newDestPath
                        + ", take time " + time);
                // Copied into an effectively final local for the lambda.
                long sendTimeUs = timeUs;
                handler.post(() -> {
                    if (mediaCombineCallBack != null) {
                        mediaCombineCallBack.onCombineSuccess(WDMediaCombiner.this, sendTimeUs, newDestPath);
                    }
                });
            }
        } catch (Exception e) {
            Exception eSend = e;
            // errorFilePath is still null when the failure came before the temp path was made.
            FileUtils.deletePath(errorFilePath);
            LogUtils.verbose(getClass().getSimpleName() + " fail "
                    + "\n" + Log.getStackTraceString(e));
            handler.post(() -> {
                if (mediaCombineCallBack != null) {
                    mediaCombineCallBack.onCombineFail(WDMediaCombiner.this, eSend);
                }
            });
        } finally {
            // Runs on every path; release errors are swallowed so one failure doesn't skip the
            // other releases or the flag reset below.
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.release();
                } catch (Exception ignored) {
                }
            }
            for (MediaExtractor extractor : extractorMap.values()) {
                try {
                    extractor.release();
                } catch (Exception ignored) {
                }
            }
            synchronized (this) {
                // A run that ends by itself clears stated. After stop() or cancel() stated was
                // already cleared, and a newer start() may have set it again for a waiting thread,
                // so it is left alone.
                if (!stopping && !canceling) {
                    stated = false;
                }
                stopping = false;
                canceling = false;
                // Wakes a thread from a later start() that is waiting at the top of run().
                notifyAll();
            }
        }
    }

    /**
     * The path is resolved to a content Uri and opened read-only. A path that can't be opened
     * fails the combine, so no clip is left out of a file reported as made.
     */
    private MediaExtractor createExtractor(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            Uri uri = MediaFileCompatUtil.Query.videoContentUri(MediaKit.getAppContext(), path);
            ParcelFileDescriptor fd = MediaKit.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
            try {
                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                extractor.setDataSource(fileDescriptor);
            } finally {
                fd.close();
            }
        } catch (Exception e) {
            extractor.release();
            throw new IllegalArgumentException("can not open " + path, e);
        }
        return extractor;
    }

    /**
     * Returns the index of the first track whose MIME type starts with matchMime, so "video"
     * matches "video/avc". Returns -1 when none matches or reading the tracks throws.
     */
    private int findTrack(MediaExtractor extractor, String matchMime) {
        int trackIndex = -1;
        try {
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (checkTrack(format, matchMime)) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return trackIndex;
    }

    private boolean checkTrack(MediaFormat mediaFormat, String matchMime) {
        boolean result = false;
        if (mediaFormat == null || TextUtils.isEmpty(matchMime)) {
            return result;
        }
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith(matchMime)) {
            result = true;
        }
        return result;
    }

    /**
     * Does nothing after release or while a combine is marked as running; each call that passes
     * starts a new thread running run().
     */
    @Override
    public synchronized void start() {
        if (release || stated) {
            return;
        }
        stated = true;
        Thread recordThread = new Thread(this);
        recordThread.start();
    }

    /**
     * run() ends once the current clip's written time passes 333333 us, then still stops the
     * muxer, moves the file and reports success with what was written.
     */
    @Override
    public synchronized void stop() {
        if (release || !stated) {
            return;
        }
        stated = false;
        stopping = true;
        notify();
    }

    /**
     * Like stop(), but the run deletes the temp file and reports onCombineCancel instead of
     * success.
     */
    @Override
    public synchronized void cancel() {
        if (release || !stated) {
            return;
        }
        stated = false;
        canceling = true;
        notifyAll();
    }

    /**
     * Permanent, since release is never reset: start(), stop() and cancel() do nothing afterwards,
     * and a running combine ends as cancelled.
     */
    @Override
    public synchronized void release() {
        if (release) {
            return;
        }
        stated = false;
        release = true;
        notifyAll();
    }

    /**
     * True while started with no stop, cancel or release pending; run() checks it after each
     * written sample.
     */
    @Override
    public synchronized boolean isProgressing() {
        return stated && !release && !stopping && !canceling;
    }
}
