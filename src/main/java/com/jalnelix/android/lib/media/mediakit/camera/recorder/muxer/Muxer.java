/*
 * Contract for a Recorder that merges several MediaEncoders into one file at getPath, and reports
 * its lifecycle, progress and saved duration to a MuxerListener.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.muxer;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaEncoder;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.Recorder;

/**
 * 混合器 包含多个编码器的封装
 */
public interface Muxer extends Recorder {

  String getPath();

  void addEncoder(MediaEncoder encoder);

  void setListener(MuxerListener listener);

  interface MuxerListener {
    void onMuxerStarted(Muxer muxer);

    void onProgress(Muxer muxer, long progress);

    void onError(Muxer muxer, Exception ex);

    void onSaved(Muxer muxer, String path, long duration);

    void onCanceled(Muxer muxer);

    void onReleased(Muxer muxer);
  }
}
