/*
 * Cuts the range from start to end, given in milliseconds, out of a video. On API 18 and above it
 * first tries VideoTranscoder with the millisecond bounds and falls back to the ffmpeg string,
 * built from whole seconds, if that throws; below API 18 only ffmpeg runs. Either way it reports
 * which path was used through VideoUTUtil.commitUt.
 */
package com.fenvolin.videolib.ffmpeg.cmd;

import android.os.Build;

import com.fenvolin.videolib.Log;
import com.fenvolin.videolib.edit.VideoTranscoder;
import com.fenvolin.videolib.ffmpeg.FFMpegBridge;
import com.fenvolin.videolib.ffmpeg.FFMpegCMD;
import com.fenvolin.videolib.util.VideoUTUtil;

import java.util.HashMap;

public class CMDClip extends FFMpegCMD {
    private long start;
    private long end;
    private int startInSec;
    private int endInSec;

    /**
     * setInput must run before setOutput, which throws without an input; the command string is
     * built at once.
     */
    private CMDClip(String input, String output, long start, long end) {
        setInput(input);
        setOutput(output);
        setArguments(start, end);
        buildCMD();
    }

    private CMDClip(long start, long end) {
        setArguments(start, end);
    }

    public static CMDClip newCMD(String input, String output, long start, long end) {
        return new CMDClip(input, output, start, end);
    }

    /**
     * Middle commands get their input, output and buildCMD() call from the preceding command's
     * run().
     */
    public static CMDClip asMiddleCMD(long start, long end) {
        return new CMDClip(start, end);
    }

    private void setArguments(long start, long end) {
        this.start = start;
        this.end = end;

        // Milliseconds are truncated to whole seconds, and the cut is then forced to last at least
        // one second: start 1200 and end 1900 give 1 and 1, so endInSec becomes 2.
        startInSec = (int) (start / 1000);
        endInSec = (int) (end / 1000);

        Log.d(TAG, "裁剪时间 start=" + start + " end=" + end + " startInSec=" + startInSec + " endInSec="
                    + endInSec);
        if ((endInSec - startInSec) < 1) {
            endInSec = startInSec + 1;
        }
    }

    @Override
    public void buildCMD() {
        final FFMpegCMD.Builder builder = new FFMpegCMD.Builder(this);

        // "-ss" placed before "-i" seeks in the input; "-t" takes a duration, so it gets endInSec
        // - startInSec rather than the end time.
        builder.start()
                // 设置开始结束时间（剪切后开始的时间，剪切后结束的时间）
                .appendCutStart(String.valueOf(startInSec))
                .appendInput(getInput())
                .appendCutEnd(String.valueOf(endInSec - startInSec))
                .appendCopyAll().build(getOutput());
    }

    @Override
    protected int execute() {
        int ret = 0;
        boolean isMediaCodec = false;
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                VideoTranscoder transcoder = new VideoTranscoder();
                transcoder.transcodeSync(getInput(), getOutput(), start, end);
                ret = 0;
                isMediaCodec = true;
            } catch (Exception e) {
                e.printStackTrace();
                VideoUTUtil.commitErrorTrace(e);
                isMediaCodec = false;
                if (e != null) {
                    ret = FFMpegBridge.ffmpegRun(getValue());
                } else {
                    return -1;
                }
            }
        } else {

            ret = FFMpegBridge.ffmpegRun(getValue());
        }
        HashMap<String, String> codecMap = new HashMap<String, String>(1);
        // "0" marks the VideoTranscoder path and "1" the ffmpeg path.
        codecMap.put("type", isMediaCodec ? "0" : "1");
        VideoUTUtil.commitUt("code_type", codecMap);

        return ret;
    }
}
