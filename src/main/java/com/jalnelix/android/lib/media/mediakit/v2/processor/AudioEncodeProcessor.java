/*
 * Encode processor specialised to AudioFrame input, with no extra methods.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;

public interface AudioEncodeProcessor extends EncodeProcessor<AudioFrame> {

}
