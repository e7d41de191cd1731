/*
 * Reads compressed samples of one track type from a media file with Android's MediaExtractor. A
 * caller sets the path, calls prepare to open the file and select a matching track, then seeks,
 * reads and advances one sample at a time. readBuffer fills a MediaCodec.BufferInfo so a sample
 * can go straight to a decoder. Subclasses hook onPrepare to read extra format fields, and release
 * resets the fields so the object can be reused after a new setDataSource.
 */
package com.jalnelix.android.lib.media.mediakit.v2.extractor;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaExtractorUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.track.Track;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BaseExtractor {

    private MediaExtractor extractor;
    private final int trackType;
    private String path;
    private MediaFormat mediaFormat;
    /**
     * Stays -1 until a successful prepare, then holds the track duration clamped to at least 0.
     */
    private long durationUs = -1;

    private boolean isFindTrack = false;
    private boolean prepared;

    public BaseExtractor(int trackType) {
        this.trackType = trackType;
    }

    /**
     * Does nothing once prepared; the path must be set first. If no track matches, the extractor
     * is released and prepared stays false, so a later call opens the file again.
     */
    public void prepare() {
        if (prepared) {
            return;
        }
        extractor = new MediaExtractor();
        MediaExtractorUtils.setDataSource(extractor, path);
        // Only the first track whose MIME maps to trackType is selected, and mediaFormat holds it.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = MediaFormatUtils.getString(format,
                    MediaFormat.KEY_MIME);
            if (mediaFormat == null && Track.getTrackType(mime) == trackType) {
                extractor.selectTrack(i);
                mediaFormat = format;

            }
        }
        if (mediaFormat == null) {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            isFindTrack = false;
            return;
        }
        durationUs = Math.max(MediaFormatUtils.getLong(mediaFormat, MediaFormat.KEY_DURATION), 0);
        prepared = true;
        isFindTrack = true;
        // onPrepare runs only after mediaFormat is set, so subclasses can read getMediaFormat()
        // there.
        onPrepare();
    }

    protected void onPrepare() {
    }


    /**
     * Needs a successful prepare, since it uses the extractor directly. It scans every sample from
     * the current read position to the end, then seeks back to the closest sync sample at time 0,
     * so any earlier read position is lost.
     */
    public MediaMetaData getMediaMateData() {
        MediaMetaData mediaMetaData = new MediaMetaData();
        ArrayList<Long> sampleTimeList = new ArrayList<>();
        int keyFrameSize = 0;
        long curPts;
        long prePts = curPts = extractor.getSampleTime();
        while (curPts >= 0) {
            sampleTimeList.add(curPts);
            // Counts only samples whose flags equal SAMPLE_FLAG_SYNC exactly.
            if (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                keyFrameSize++;
            }
            extractor.advance();
            curPts = extractor.getSampleTime();
            // A drop between two positive times marks the list unreliable. The positivity checks
            // ignore the final -1 at end of stream and a first time of 0.
            if (curPts < prePts && prePts > 0 && curPts > 0) {
                Log.i("BaseExtractor", " this extractor is decrease pts: " +prePts+" cur sample time: " + curPts);
                mediaMetaData.setSampleTimeValid(false);
            }
            prePts = curPts;
        }
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        mediaMetaData.setKeyFrameSize(keyFrameSize);
        mediaMetaData.setSampleTimeList(sampleTimeList);
        // At 30 fps the interval is 1000000 / 30 = 33333 us; a missing or zero rate keeps
        // MediaMetaData's 40000 us default.
        int frameRate = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_FRAME_RATE);
        if (frameRate > 0) {
            int frameInterValTime = 1000000 / frameRate;
            mediaMetaData.setFrameIntervalTimeUs(frameInterValTime);
        }
        return mediaMetaData;
    }


    public void setDataSource(String path) {
        this.path = path;
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public void seekTo(long time, SeekMode seekMode) {
        if (extractor != null) {
            extractor.seekTo(time, seekMode.getMode());
        }
    }

    public void advance() {
        if (extractor == null) {
            return;
        }
        extractor.advance();
    }


    /**
     * Copies the current sample to bufferInfo.offset without advancing, so the caller must call
     * advance to reach the next one.
     */
    public void readBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (extractor == null || byteBuffer == null || bufferInfo == null) {
            return;
        }
        int size = extractor.readSampleData(byteBuffer, bufferInfo.offset);
        long time = extractor.getSampleTime();
        int extractorFlag = 0;
        try {
            extractorFlag = extractor.getSampleFlags();
        } catch (Exception e) {
            LogUtils.warn(e);
        }
        int flag = 0;
        if (extractorFlag == MediaExtractor.SAMPLE_FLAG_SYNC) {
            flag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        } else if (extractorFlag == MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) {
            flag = MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
        }
        // At end of stream this flag replaces any key or partial flag, and a size of -1 goes into
        // bufferInfo.size unchanged.
        if (size == -1 || time == -1) {
            flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }
        bufferInfo.size = size;
        bufferInfo.flags = flag;
        bufferInfo.presentationTimeUs = time;
    }

    public long getDuration() {
        return durationUs;
    }

    public boolean isFindTrack() {
        return isFindTrack;
    }

    /**
     * Also clears path, so setDataSource must be called again before prepare.
     */
    public void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        path = null;
        mediaFormat = null;
        durationUs = -1;
        prepared = false;
        isFindTrack = false;
    }

    public String getPath() {
        return path;
    }
}
