/*
 * Runs the shared decode pipeline on the file at the given path, limited to audio frames.
 */
package com.jalnelix.android.lib.media.mediakit.codec.decode;

import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameType;

public class AudioDecoder extends BaseDecoder
{
    public AudioDecoder(String path)
    {
        super(path, FrameType.AUDIO);
    }
}
