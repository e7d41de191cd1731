/*
 * Plain stand-in for the FFmpeg build that FFMpegBridge runs (its native library is absent, and no
 * served FFmpeg loads in the JVM on both Arm and x86): reads "-i INPUT" and the last argument as
 * the output, and writes the input's bytes to the output unchanged (no cut, no re-encoding, no
 * metadata). 0 on success, 1 when an argument or the input is missing or the copy fails.
 */
package com.fenvolin.videolib.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class FFMpegNative {

    private FFMpegNative() {
    }

    static int run(String[] args) {
        String input = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-i".equals(args[i])) {
                input = args[i + 1];
            }
        }
        String output = args[args.length - 1];
        if (input == null || output.equals(input) || !new File(input).isFile()) {
            return 1;
        }
        try {
            Files.copy(new File(input).toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
