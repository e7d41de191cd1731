/*
 * Rewrites a video's rotation metadata to the given degree without re-encoding. The Builder
 * produces an ffmpeg stream-copy command with a rotate tag on the first video stream, and
 * execute() passes that string to FFMpegBridge.ffmpegRun and returns its code.
 */
package com.fenvolin.videolib.ffmpeg.cmd;

import com.fenvolin.videolib.ffmpeg.FFMpegBridge;
import com.fenvolin.videolib.ffmpeg.FFMpegCMD;

public class CMDRotate extends FFMpegCMD {
    private int degree;

    /**
     * The degree is assigned before buildCMD(), which reads it.
     */
    private CMDRotate(String input, String output, int degree) {
        setInput(input);
        setOutput(output);
        this.degree = degree;
        buildCMD();
    }

    private CMDRotate(int degree) {
        this.degree = degree;
    }

    public static CMDRotate newCMD(String input, String output, int degree) {
        return new CMDRotate(input, output, degree);
    }

    /**
     * As a middle command, it gets its input, output and buildCMD() call from the preceding
     * command's run().
     */
    public static CMDRotate asMiddleCMD(int degree) {
        return new CMDRotate(degree);
    }

    @Override
    public void buildCMD() {
        // ffmpeg -i in.mp4 -c copy -metadata:s:v:0 rotate=90 out.mp4
        final FFMpegCMD.Builder builder = new FFMpegCMD.Builder(this);

        builder.startWithInput(getInput())
                .appendCopyAll()
                .appendMetadata()
                .appendRotate(String.valueOf(degree))
                .build(getOutput());
    }

    @Override
    protected int execute() {
        return FFMpegBridge.ffmpegRun(getValue());
    }
}
