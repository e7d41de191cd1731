/*
 * Marker interface for encoder codecs; it declares no methods.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

public interface Encoder extends CodecCallbacks {

}
