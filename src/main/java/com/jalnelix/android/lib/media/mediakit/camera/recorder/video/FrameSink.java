package com.jalnelix.android.lib.media.mediakit.camera.recorder.video;

import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaEncoder;

/**
 * The Interface of a sink for continuous frame render.
 *
 * <p> Implementation with this interface accepts a certain texture id and timestamp,
 * and generates the relative output to the outside.
 *
 */
public interface FrameSink extends MediaEncoder {
    /**
     * Queue the specified texture id and timestamp to the data source.
     *
     * @param textureId the texture id
     * @param timestamp the frame timestamp
     */
    void queueFrame(int textureId, long timestamp);

}
