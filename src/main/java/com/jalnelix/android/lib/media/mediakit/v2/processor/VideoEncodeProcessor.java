/*
 * Encode processor for VideoFrame input that also accepts an EglContext.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;

public interface VideoEncodeProcessor extends EncodeProcessor<VideoFrame> {

    void setEglContext(EglContext mEglContext);
}
