package com.jalnelix.android.lib.media.mediakit.core;

/**
 * AudioPlayer calls this on the main thread with chunkSize waveform bytes.
 */
public interface PcmListener {

    // Receives a chunk of waveform amplitude bytes
    void onPcmChunk(byte[] chunk);
}
