/*
 * Marker interface implemented by SizedVideoCodec; it declares no methods.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

public interface SizedCodec extends CodecCallbacks {

}
