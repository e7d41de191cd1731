/*
 * Declares a buffer record fed with textures and their timestamps to encode.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.video;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.BufferRecord;

public interface VideoBufferRecord extends BufferRecord {
    void updateTexture(int textureId, long textureTimestampNs);
}
