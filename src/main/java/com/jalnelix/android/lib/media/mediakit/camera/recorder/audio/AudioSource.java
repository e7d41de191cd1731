package com.jalnelix.android.lib.media.mediakit.camera.recorder.audio;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaEncoder;

/**
 * 音频源
 */
public interface AudioSource extends MediaEncoder {

}
