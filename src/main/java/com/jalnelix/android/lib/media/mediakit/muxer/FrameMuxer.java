/*
 * Records encoded frames from one or more tracks into an MP4 through a MediaMuxer that writes to a
 * temporary file beside the output path, and copies that file to the output only when stop(true)
 * is called after a successful start. Callers are expected to call setup() first, then addTrack()
 * for each track, then start() once per track, then write() frames, and finally stop(). The
 * start() calls block until trackSize of them have arrived, so all tracks are added before the
 * muxer starts. objectSync guards the muxer, temp file, counters and started flag, while startSync
 * is used only to wait for and signal the start.
 */
package com.jalnelix.android.lib.media.mediakit.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameBuffer;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.File;

public class FrameMuxer {

    /**
     * Final destination; the temp file is created in this file's parent directory and copied here
     * on a saving stop.
     */
    private final File outputFile;

    /**
     * Null before setup(), after a failed setup() and after stop().
     */
    private File tempFile;
    private MediaMuxer muxer;
    private boolean isStarted = false;

    /**
     * Guards muxer, tempFile, isStarted, startNum and trackSize; every public method except the
     * constructors takes it.
     */
    private Object objectSync = new Object();
    /**
     * Used only for the wait/notify handshake in start(), so a waiting track does not hold
     * objectSync.
     */
    private Object startSync = new Object();

    /**
     * Counts start() calls since the last stop(), which resets it to 0.
     */
    private int startNum = 0;

    /**
     * Number of start() calls needed before the muxer really starts.
     */
    private int trackSize = 1;

    public FrameMuxer(String outputFile) {
        this.outputFile  = new File(outputFile);
        setTrackSize(1);
    }

    public FrameMuxer(String outputFile, int trackSize) {
        this.outputFile  = new File(outputFile);
        setTrackSize(trackSize);
    }

    /**
     * Ignored once the muxer has started. No range check is made, so a value of 0 or less lets the
     * first start() start the muxer at once.
     */
    public void setTrackSize(int trackSize) {
        synchronized (objectSync){
            if(isStarted){
                return;
            }
            this.trackSize = trackSize;
        }
    }

    /**
     * Does nothing while a muxer already exists, so repeated calls are harmless. If any step
     * throws, muxer and tempFile are left null, and start(), addTrack() and write() then return
     * without effect.
     */
    public void setup(){
        synchronized (objectSync){
            if(muxer == null){
                try {
                    tempFile = new File(outputFile.getParent(), "video_"+System.currentTimeMillis()+"_temp.mp4");
                    if(tempFile.exists()){
                        tempFile.delete();
                    }
                    tempFile.createNewFile();
                    muxer = new MediaMuxer(tempFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (Exception e){
                    muxer = null;
                    tempFile = null;
                }

            }
        }
    }

    /**
     * Example with trackSize 2: the first call raises startNum to 1, which is below 2, so it
     * waits. The second call raises it to 2, starts the muxer and wakes the first caller. If
     * setup() has not succeeded, this returns at once without waiting.
     */
    public void start(){
        boolean wait = false;
        synchronized (objectSync){
            if(isStarted){
                return;
            }
            MediaMuxer mediaMuxer = muxer;
            if(mediaMuxer == null){
                return;
            }
            startNum ++;
            // The muxer starts only once every track has called start()
            if(startNum >= trackSize){
                isStarted = true;
                mediaMuxer.start();
                synchronized (startSync){
                    startSync.notifyAll();
                }
            } else {
                wait = true;
            }
        }
        // The wait happens outside objectSync, so the final caller can still get in and
        // notify.
        if(wait){
            synchronized (startSync){
                try {
                    // The loop rechecks the flag so that a spurious wakeup cannot end the wait
                    // early. An interrupt ends the wait with the interrupt flag restored, even
                    // though the muxer may not have started.
                    while (!isStarted) {
                        startSync.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Returns the track index that write() expects, or -1 if the muxer is missing or already
     * started. Every track has to be added before the last start() call.
     */
    public int addTrack(MediaFormat mediaFormat){
        synchronized (objectSync){
            if(isStarted){
                return -1;
            }
            if(muxer == null){
                return -1;
            }
            return muxer.addTrack(mediaFormat);
        }
    }

    /**
     * Silently drops empty buffers (end-of-stream markers among them), codec config buffers (the
     * track format passed to addTrack stands in for them), and any frame written before start.
     * Write errors are logged, not thrown.
     */
    public void write(int trackIndex, FrameBuffer data, long pts){
        if(data == null || data.size <= 0 || data.getBuffer() == null){
            return;
        }
        if ((data.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        // The caller's pts replaces any timestamp carried by the buffer. Offset, size and flags
        // are copied from the frame unchanged.
        synchronized (objectSync) {
            if (!isStarted || muxer == null) {
                return;
            }
            // Written under the lock, so stop() cannot release the muxer during the write.
            try {
                MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                bi.size = data.size;
                bi.presentationTimeUs = pts;
                bi.offset = data.offset;
                bi.flags = data.flags;
                muxer.writeSampleData(trackIndex, data.getBuffer(), bi);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * Every path returns true. A failure while stopping or copying is only logged, and the muxer
     * is still released. Without save, or if the muxer never started, the temp file is deleted and
     * the output is not written. trackSize is kept, so calling setup() again prepares a new
     * recording.
     */
    public boolean stop(boolean save){
        synchronized (objectSync){
            if(muxer == null){
                return true;
            }
            if(save && isStarted){
                try {
                    muxer.stop();
                    FileUtils.copyFile(tempFile, outputFile);
                } catch (Exception e) {
                    LogUtils.error(e);
                }
            }
            {
                if(muxer != null) {
                    muxer.release();
                    muxer = null;
                }
            }
            FileUtils.deleteFile(tempFile);
            tempFile = null;
            isStarted = false;
            startNum = 0;
            return true;
        }
    }
}
