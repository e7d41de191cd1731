/*
 * Holds the listener interface for codec output format changes.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaFormat;

public interface CodecCallbacks {


    public interface OutputFormatListener {

        void onFormatChanged(MediaFormat format);

    }

}
