/*
 * Receives a command chain's result: the final output path on success, or the failing return code.
 */
package com.fenvolin.videolib.ffmpeg;

public interface IFFMpegCallback {
    void onSuccess(String output);

    void onError(int ret);
}
