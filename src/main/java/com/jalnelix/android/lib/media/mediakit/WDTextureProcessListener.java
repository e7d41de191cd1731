/*
 * Lets a caller swap the texture between preview render stages and learn when stage buffers are
 * released.
 */
package com.jalnelix.android.lib.media.mediakit;

public interface WDTextureProcessListener {
    int onInputTextureProcess(int textureId, int width, int  height, long frameTimeUs);

    default int onOutputTextureProcess(int textureId, int width, int height, long frameTimeUs) {
        return textureId;
    }

    void onTextureDestroyed();
}
