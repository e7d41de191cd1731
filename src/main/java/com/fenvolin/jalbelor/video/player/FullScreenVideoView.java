package com.fenvolin.jalbelor.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView told the video's size by its page (setVideoWidth/Height once prepared); it then
 * fills the width it is given and keeps the video's aspect.
 */
public class FullScreenVideoView extends VideoView {

    private int videoWidth;
    private int videoHeight;

    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoWidth(int width) {
        videoWidth = width;
        requestLayout();
    }

    public void setVideoHeight(int height) {
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            height = Math.min(height, width * videoHeight / videoWidth);
        }
        setMeasuredDimension(width, height);
    }
}
