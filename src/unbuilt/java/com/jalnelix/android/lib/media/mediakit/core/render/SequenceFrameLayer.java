/*
 * A layer that plays an ordered list of picture sources as a frame sequence. Each frame lasts
 * frameDurationMs, 40 by default. The sequence loops by default. RootLayer measures a
 * non-repeating sequence as the frame duration times the number of sources, and a repeating one as
 * open-ended.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.source.PictureSource;
import com.jalnelix.android.lib.media.mediakit.core.source.Source;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SequenceFrameLayer extends Layer {

    /**
     * A copy-on-write list lets one thread iterate the sources while another adds or removes them.
     */
    private List<PictureSource> sourceList = new CopyOnWriteArrayList<>();
    private int frameDurationMs = 40;
    private boolean repeat = true;

    public void addSource(PictureSource sequenceSource) {
        if (sequenceSource == null) {
            return;
        }
        sourceList.add(sequenceSource);
    }

    public void addSource(int index, PictureSource sequenceSource) {
        // index may equal the size, which appends to the end; any other out-of-range index is
        // silently ignored.
        if (index < 0 || index > sourceList.size()) {
            return;
        }
        sourceList.add(index, sequenceSource);
    }

    public void removeSource(PictureSource sequenceSource) {
        if (sourceList == null) {
            return;
        }
        sourceList.remove(sequenceSource);
    }

    public void removeSource(int index) {
        if (index < 0 || index >= sourceList.size()) {
            return;
        }
        sourceList.remove(index);
    }

    public boolean containSource(VideoSource videoSource) {
        return sourceList.contains(videoSource);
    }

    public int getSourceSize() {
        return sourceList.size();
    }

    public PictureSource getSource(int index) {
        return sourceList.get(index);
    }

    public int getSourceIndex(Source source) {
        return sourceList.indexOf(source);
    }

    /**
     * @return 是否重复循环播放，默认true
     */
    public synchronized boolean isRepeat() {
        return repeat;
    }

    /**
     * 设置是否重复循环播放
     */
    public synchronized void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * 获取序列帧单帧时长
     */
    public synchronized int getFrameDurationMs() {
        return frameDurationMs;
    }

    /**
     * 设置单帧播放时长，默认40
     */
    public synchronized void setFrameDurationMs(int frameDurationMs) {
        // Zero and negative values are ignored and the previous value is kept, so the measured
        // length, frame duration times source count, never goes negative through this setter.
        if (frameDurationMs <= 0) {
            return;
        }
        this.frameDurationMs = frameDurationMs;
    }
}
