/*
 * The recorder contract: startRecord yields a MediaPart, stopRecord ends recording, and audio data
 * or errors are pushed in.
 */
package com.fenvolin.videolib.recorder;

import com.fenvolin.videolib.recorder.model.MediaObject;

public interface IMediaRecorder {

    MediaObject.MediaPart startRecord();

    void stopRecord();

    void receiveAudioData(byte[] buffer, int len);

    void onAudioError(int what, String msg);

}
