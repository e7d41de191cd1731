/*
 * Holds a texture id and size plus how to draw it: scale type, background color, presentation time
 * and an eight-float corner quad. The six-argument setFramePosition maps a pixel rectangle inside
 * a target into -1..1 coordinates and passes them to the four-argument form. The array form copies
 * a ready quad instead. Invalid input leaves the previous quad unchanged.
 */
package com.jalnelix.android.lib.media.mediakit.v2.data;

public class WDVideoFrame implements VideoFrame {

    /**
     * Stays -1 until setTextureId is called.
     */
    private int textureId = -1;
    private int textureWidth, textureHeight, backgroundColor;
    /**
     * Null until a setFramePosition call succeeds; getFramePosition returns this array itself.
     */
    private float[] texturePosition;
    private int scaleType = ScaleType.FIT_CENTER;
    private long presentationTimeUs = 0;

    @Override
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public void setFramePosition(float frameLeft, float frameTop, float frameWidth, float frameHeight, float targetWidth, float targetHeigth) {
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        if (targetWidth <= 0 || targetHeigth <= 0) {
            return;
        }
        // Example: left 0 and width 540 in a 1080-wide target give left -1 and right 0; top 0 and
        // height 960 in 1920 give top -1 and bottom 0.
        float frame_left = frameLeft / targetWidth * 2 - 1;
        float frame_right = (frameLeft + frameWidth) / targetWidth * 2 - 1;
        float frame_top = frameTop / targetHeigth * 2 - 1;
        float frame_bottom = (frameTop + frameHeight) / targetHeigth * 2 - 1;
        setFramePosition(
                frame_left,
                frame_right,
                frame_top,
                frame_bottom);
    }

    @Override
    public void setFramePosition(float left, float right, float top, float bottom) {
        // A zero-width or zero-height rectangle is ignored; reversed edges are stored as given.
        if (right == left || top == bottom) {
            return;
        }
        // The array is reused, and corners go top-left, top-right, bottom-left, bottom-right,
        // which a four-vertex triangle strip draws as two triangles.
        if (texturePosition == null) {
            texturePosition = new float[8];
        }
        // texture coordinate 0
        texturePosition[0] = left;
        texturePosition[1] = top;

        // texture coordinate 1
        texturePosition[2] = right;
        texturePosition[3] = top;

        // texture coordinate 2
        texturePosition[4] = left;
        texturePosition[5] = bottom;

        // texture coordinate 3
        texturePosition[6] = right;
        texturePosition[7] = bottom;
    }

    @Override
    public void setFramePosition(float[] framePosition) {
        if (framePosition == null) {
            return;
        }
        // has two triangle strip
        if (framePosition.length != 8) {
            return;
        }
        if (texturePosition == null) {
            texturePosition = new float[8];
        }
        // The values are copied, so later edits to the caller's array do not move the frame.
        System.arraycopy(framePosition, 0, texturePosition, 0, texturePosition.length);
    }

    @Override
    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    @Override
    public int getScaleType() {
        return scaleType;
    }

    @Override
    public float[] getFramePosition() {
        return texturePosition;
    }

    @Override
    public void setTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public int getTextureWidth() {
        return textureWidth;
    }

    @Override
    public int getTextureHeight() {
        return textureHeight;
    }

    @Override
    public long getPresentationTime() {
        return presentationTimeUs;
    }

    @Override
    public void setPresentationTime(long pts) {
        presentationTimeUs = pts;
    }
}
