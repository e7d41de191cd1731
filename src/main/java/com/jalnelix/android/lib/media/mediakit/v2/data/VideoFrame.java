package com.jalnelix.android.lib.media.mediakit.v2.data;

public interface VideoFrame extends SampleFrame {

    // Set texture id
    void setTextureId(int textureId);

    // Get texture id
    int getTextureId();

    // Set frame position(left right top and bottom)
    void setFramePosition(float left, float right, float top, float bottom);

    // Set frame position
    void setFramePosition(float[] framePosition);

    // Set scale type
    void setScaleType(int scaleType);

    // Set texture size
    void setTextureSize(int width, int height);

    // Get background color
    int getBackgroundColor();

    // Set background color
    void setBackgroundColor(int color);

    // Get scale type
    int getScaleType();

    // Get frame position
    float[] getFramePosition();

    // Get texture width
    int getTextureWidth();

    // Get texture height
    int getTextureHeight();

    /**
     * Maps a pixel rectangle inside a target of targetWidth by targetHeigth to coordinates from -1
     * to 1.
     */
    void setFramePosition(float frameLeft, float frameTop, float frameWidth, float frameHeight, float targetWidth, float targetHeigth);
}
