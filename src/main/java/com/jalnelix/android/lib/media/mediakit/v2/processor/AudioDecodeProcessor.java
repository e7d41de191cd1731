/*
 * Decode processor specialised to AudioFrame output, with no methods of its own.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;

public interface AudioDecodeProcessor extends DecodeProcessor<AudioFrame> {
}
