/*
 * Holds what BaseExtractor.getMediaMateData learns by scanning a track: each sample time in read
 * order, the sync-sample count, whether times ever went backwards, and the frame interval.
 */
package com.jalnelix.android.lib.media.mediakit.v2.extractor;

import java.util.ArrayList;
import java.util.List;

public class MediaMetaData {

    private List<Long> sampleTimeList;
    private int keyFrameSize;
    private boolean sampleTimeValid;
    private long frameIntervalTimeUs;


    public MediaMetaData() {
        sampleTimeList = new ArrayList<>();
        keyFrameSize = 0;
        sampleTimeValid = true;
        // This 40000 us default is a 25 fps interval, and it stays when the track has no positive
        // frame rate.
        frameIntervalTimeUs = 40*1000;
    }

    public long getFrameIntervalTimeUs() {
        return frameIntervalTimeUs;
    }

    public void setFrameIntervalTimeUs(long frameIntervalTimeUs) {
        this.frameIntervalTimeUs = frameIntervalTimeUs;
    }

    public boolean isSampleTimeValid() {
        return sampleTimeValid;
    }

    public void setSampleTimeValid(boolean sampleTimeValid) {
        this.sampleTimeValid = sampleTimeValid;
    }

    public List<Long> getSampleTimeList() {
        return sampleTimeList;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show here.
     */
    public void setSampleTimeList(List<Long> sampleTimeList) {
        this.sampleTimeList = sampleTimeList;
    }

    public int getKeyFrameSize() {
        return keyFrameSize;
    }

    public void setKeyFrameSize(int keyFrameSize) {
        this.keyFrameSize = keyFrameSize;
    }
}
