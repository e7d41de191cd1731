package com.jalnelix.android.lib.media.mediakit.camera.recorder.audio;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.BufferRecord;

/**
 * 音频数据录制
 */
public interface AudioBufferRecord extends BufferRecord {
}
