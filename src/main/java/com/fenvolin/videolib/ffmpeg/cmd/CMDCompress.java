/*
 * Re-encodes a video to the configured width, height, bitrate, frame rate, interval and audio
 * bitrate using VideoTranscoder only. buildCMD() leaves the command string unset, so getValue()
 * has nothing to return for this command. execute() hands every setting to the transcoder and runs
 * it synchronously on the pool thread.
 */
package com.fenvolin.videolib.ffmpeg.cmd;

import android.os.Build;
import androidx.annotation.NonNull;

import com.fenvolin.videolib.edit.VideoTranscoder;
import com.fenvolin.videolib.ffmpeg.FFMpegCMD;

public class CMDCompress extends FFMpegCMD {
    /**
     * Defaults are used unless a setter runs before run(); the setters do not check ranges.
     */
    private int width = 1280;
    private int height = 720;
    private int bitrate = 2048;
    private int frameRate = 25;
    private int interval = 1;
    private int audioBitrate = 128;

    public CMDCompress() {}

    /**
     * setOutput throws if the input is empty, and gives an empty output a timestamped path next to
     * the input.
     */
    public CMDCompress(@NonNull String input, @NonNull String output) {
        setInput(input);
        setOutput(output);
    }

    /**
     * When this is used in a chain, run() supplies the input and output, and its buildCMD() call
     * does nothing here.
     */
    public static CMDCompress asMiddleCMD() {
        return new CMDCompress();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    @Override
    public void buildCMD() {}

    @Override
    protected int execute() {
        int ret = 0;
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                VideoTranscoder transcoder = new VideoTranscoder();
                transcoder.setWidth(width);
                transcoder.setHeight(height);
                transcoder.setBitrate(bitrate);
                transcoder.setInterval(interval);
                transcoder.setFrameRate(frameRate);
                transcoder.setAudioBitrate(audioBitrate);
                // Passes -1 for both time bounds, unlike CMDClip, which passes its millisecond
                // range.
                transcoder.transcodeSync(getInput(), getOutput(), -1, -1);
            }

        } catch (Throwable e) {
            ret = -1;
            e.printStackTrace();
        }
        return ret;
    }
}
