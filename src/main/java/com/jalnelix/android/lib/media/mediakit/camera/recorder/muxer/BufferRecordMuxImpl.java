/*
 * Combines the encoded streams of several BufferRecord instances into one MPEG-4 file, written
 * first to a temporary path and moved to the output path at the end. Records are bound before
 * starting and get this object as their callback; start, stop, cancel and release only fan out to
 * them, and all progress comes back through the callback methods on whichever threads the records
 * call from. One monitor guards a four-state machine: the first record start moves it to starting,
 * the muxer starts once every bound record has added a track, and ending events terminate it.
 * Threads block with wait and wake each other with notifyAll as tracks are added and removed.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.BufferRecord;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BufferRecordMuxImpl implements BufferRecordMux, BufferRecord.BufferRecordCallBack {

    private MediaMuxer mediaMuxer;
    /**
     * Records bound while uninitialized; its size is the number of tracks the muxer must have
     * before it is started.
     */
    private List<BufferRecord> recordList = new CopyOnWriteArrayList<>();
    /**
     * Track index per record, filled by onRecordMediaFormat and emptied as records end, so it
     * gates both muxer start (size equals recordList) and muxer stop (size zero).
     */
    private Map<BufferRecord, Integer> trackIndexMap = new HashMap<>();
    private BufferRecordMuxCallBack recordMuxCallBack;
    /**
     * Holds a failure from building the muxer; it is rethrown on each record start and lets
     * onRecordFail report even though no start was reached.
     */
    private Exception muxIOException;
    /**
     * Largest presentation time seen, so out-of-order samples never make reported progress go
     * back: samples at 1000 then 900 both report 1000.
     */
    private long timeUs = 0;
    /**
     * States only move forward: uninitialized, starting after the first record start, started once
     * the muxer runs, terminated after an ending event; no code leaves terminated.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_TERMINATED = 3;
    private int state = STATE_UNINITIALIZED;
    private final String outPutPath;
    private String tempPath;

    /**
     * An IOException from creating the temp file or muxer is kept rather than thrown, leaving
     * mediaMuxer null, so construction succeeds and the failure surfaces on onRecordStart.
     */
    public BufferRecordMuxImpl(String mOutputPath) {
        this.outPutPath = mOutputPath;
        try {
            tempPath = FileUtils.createTempPath(mOutputPath);
            mediaMuxer = new MediaMuxer(tempPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            muxIOException = e;
        }
    }

    /**
     * Returns the final output path, not the temporary file that is written during recording.
     */
    @Override
    public String getPath() {
        return outPutPath;
    }

    /**
     * Binding is accepted only before any record has started and makes this object the record's
     * callback target, so its events drive the state machine; later binds are ignored.
     */
    @Override
    public void bindBufferRecord(BufferRecord bufferRecord) {
        if (bufferRecord != null) {
            synchronized (this) {
                if (state == STATE_UNINITIALIZED) {
                    ListUtils.add(recordList, bufferRecord);
                    bufferRecord.setBufferRecordCallBack(this);
                    notifyAll();
                }
            }
        }
    }

    /**
     * Starts each bound record; the state changes only when a record calls back onRecordStart.
     */
    @Override
    public synchronized void start() {
        for (BufferRecord bufferRecord : recordList) {
            bufferRecord.start();
        }
    }

    /**
     * Stop, cancel and release likewise only forward to each record; the ending callbacks they
     * trigger are what tear down the muxer.
     */
    @Override
    public synchronized void stop() {
        for (BufferRecord bufferRecord : recordList) {
            bufferRecord.stop();
        }
    }

    @Override
    public synchronized void cancel() {
        for (BufferRecord bufferRecord : recordList) {
            bufferRecord.cancel();
        }
    }

    @Override
    public synchronized void release() {
        for (BufferRecord bufferRecord : recordList) {
            bufferRecord.release();
        }
    }

    /**
     * True from the first record start until the first event that sets the terminated state.
     */
    @Override
    public synchronized boolean isProgressing() {
        return state == STATE_STARTING || state == STATE_STARTED;
    }

    /**
     * Runs on the record's thread before encoding; a stored muxer creation error is thrown here,
     * which VideoBufferRecordImpl catches and passes to onRecordFail. Only the first start fires
     * onMuxStart.
     */
    @Override
    public void onRecordStart(BufferRecord bufferRecord) {
        if (muxIOException != null) {
            throw new RuntimeException(muxIOException);
        }
        synchronized (this) {
            if (state == STATE_UNINITIALIZED) {
                state = STATE_STARTING;
                if (recordMuxCallBack != null) {
                    recordMuxCallBack.onMuxStart(this);
                }
                notifyAll();
            }
        }
    }

    /**
     * Adds one track per record and only while starting or started; a format before the first
     * start or after termination is ignored. notifyAll lets a thread waiting in onRecordProcess
     * recheck the track count.
     */
    @Override
    public void onRecordMediaFormat(BufferRecord bufferRecord, MediaFormat mediaFormat) {
        synchronized (this) {
            if (!trackIndexMap.containsKey(bufferRecord) && isProgressing()) {
                int trackIndex = mediaMuxer.addTrack(mediaFormat);
                if (trackIndex < 0) {
                    throw new IllegalStateException("mux track Index <0");
                }
                trackIndexMap.put(bufferRecord, trackIndex);
                notifyAll();
            }
        }
    }

    @Override
    public void onRecordProcess(BufferRecord bufferRecord, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        LogUtils.verbose(bufferRecord.getClass().getSimpleName() + " timeUs: " + bufferInfo.presentationTimeUs);
        Integer trackIndex = null;
        synchronized (this) {
            // the muxer starts only once every bound record has added its track
            while (state == STATE_STARTING) {
                // With a video and an audio record bound, the first sample waits here until the
                // second record's format adds its track; the sizes then match at 2 and the muxer
                // starts.
                if (trackIndexMap.size() != recordList.size()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    mediaMuxer.start();
                    state = STATE_STARTED;
                }
            }
            // A record without a track, or a wait that ended because the state became terminated,
            // yields null so the sample is dropped.
            trackIndex = trackIndexMap.get(bufferRecord);
            if (state != STATE_STARTED) {
                trackIndex = null;
            }
            notifyAll();
        }
        // Progress is reported before the state recheck below, so it can fire for a sample that is
        // then not written.
        if (trackIndex != null) {
            synchronized (this) {
                timeUs = Math.max(timeUs, bufferInfo.presentationTimeUs);
                if (recordMuxCallBack != null) {
                    recordMuxCallBack.onMuxProcess(this, timeUs);
                }
                // Written under the monitor, and only while the muxer is still started.
                if (state == STATE_STARTED) {
                    mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
                }
            }
        }
    }

    /**
     * Each finishing record removes its track and blocks; the last one to finish stops and
     * releases the muxer, moves the temporary file to the output path and reports stop, or failure
     * if the move fails. If another ending event terminates the state meanwhile, waiting threads
     * fall through without reporting.
     */
    @Override
    public void onRecordSuccess(BufferRecord bufferRecord, long timeUs) {
        synchronized (this) {
            trackIndexMap.remove(bufferRecord);
            // wait until every track has finished before stopping the muxer
            while (state == STATE_STARTED) {
                if (trackIndexMap.size() != 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Terminated is set before stopping so the loop exits after this branch.
                    state = STATE_TERMINATED;
                    mediaMuxer.stop();
                    mediaMuxer.release();
                    this.timeUs = Math.max(this.timeUs, timeUs);
                    if (FileUtils.moveFile(tempPath, outPutPath)) {
                        if (recordMuxCallBack != null) {
                            recordMuxCallBack.onMuxStop(this, outPutPath, this.timeUs);
                        }
                    } else {
                        if (recordMuxCallBack != null) {
                            recordMuxCallBack.onMuxFail(this, new RuntimeException("rename file fail " + tempPath));
                        }
                    }
                }
            }
            // Reached in the starting state when success arrives before the muxer ever started;
            // the muxer is released without stop and no callback fires.
            if (isProgressing()) {
                mediaMuxer.release();
            }
            state = STATE_TERMINATED;
            notifyAll();
        }
    }

    /**
     * The first release arriving while progressing releases the muxer and notifies; later ending
     * events from other records only drop their track, since the state is already terminated.
     */
    @Override
    public void onRecordRelease(BufferRecord bufferRecord) {
        synchronized (this) {
            trackIndexMap.remove(bufferRecord);
            if (isProgressing()) {
                mediaMuxer.release();
                if (recordMuxCallBack != null) {
                    recordMuxCallBack.onMuxRelease(this);
                }
            }
            state = STATE_TERMINATED;
            notifyAll();
        }
    }

    /**
     * Works like onRecordRelease but reports onMuxCancel.
     */
    @Override
    public void onRecordCancel(BufferRecord bufferRecord) {
        synchronized (this) {
            trackIndexMap.remove(bufferRecord);
            if (isProgressing()) {
                mediaMuxer.release();
                if (recordMuxCallBack != null) {
                    recordMuxCallBack.onMuxCancel(this);
                }
            }
            state = STATE_TERMINATED;
            notifyAll();
        }
    }

    /**
     * Releases all bound records first, then reports the failure once if the mux was progressing
     * or the muxer could not be built; errors releasing a half-built muxer are only logged.
     */
    @Override
    public void onRecordFail(BufferRecord bufferRecord, Exception e) {
        release();
        synchronized (this) {
            trackIndexMap.remove(bufferRecord);
            // For a constructor IOException, onRecordStart throws while the state is still
            // uninitialized, so this second clause is what lets onMuxFail fire.
            if (isProgressing() || (muxIOException != null && state == STATE_UNINITIALIZED)) {
                try {
                    if (mediaMuxer != null) {
                        mediaMuxer.release();
                    }
                } catch (Exception ex) {
                    LogUtils.warn(ex);
                }
                if (recordMuxCallBack != null) {
                    recordMuxCallBack.onMuxFail(this, e);
                }
            }
            state = STATE_TERMINATED;
            notifyAll();
        }
    }

    @Override
    public void setBufferRecordMuxCallBack(BufferRecordMuxCallBack bufferRecordMuxCallBack) {
        this.recordMuxCallBack = bufferRecordMuxCallBack;
    }
}
