package com.jalnelix.android.lib.media.mediakit.core.codec;

/**
 * Life of a codec wrapper: NEW until prepared, PREPARE once configured, RUNNING while buffers
 * flow, END after the end of stream came out, RELEASE once released.
 */
public enum CodecState {
    NEW,
    PREPARE,
    RUNNING,
    END,
    RELEASE
}
