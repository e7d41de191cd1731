/*
 * Narrows the generic frame transform to audio: it acts on audio renders and audio frames.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;

public interface AudioFrameTransform extends FrameTransform<AudioTrackRender, AudioFrame> {
}
