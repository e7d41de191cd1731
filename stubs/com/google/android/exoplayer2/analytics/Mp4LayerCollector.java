/*
 * Stand-in for Mp4LayerCollector, a class of the maker's modified ExoPlayer build (not in any
 * served ExoPlayer). The modified MP4 extractor told it whether a file's layers are stored in
 * reverse; the stock extractor never does, so the callback it keeps is never called.
 */
package com.google.android.exoplayer2.analytics;

public final class Mp4LayerCollector {

    public interface Mp4LayerReverseCallback {
        void layerReverse(boolean layerReverse);
    }

    private static final Mp4LayerCollector INSTANCE = new Mp4LayerCollector();

    private volatile Mp4LayerReverseCallback reverseCallback;

    public static Mp4LayerCollector getInstance() {
        return INSTANCE;
    }

    public void setReverseCallback(Mp4LayerReverseCallback callback) {
        reverseCallback = callback;
    }
}
