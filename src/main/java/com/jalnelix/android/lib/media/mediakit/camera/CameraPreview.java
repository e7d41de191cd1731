/*
 * A TextureView that keeps the width it is measured to and sets its height from a given aspect
 * ratio.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.content.Context;
import android.view.TextureView;

/**
 * The preview's TextureView; it sizes itself to the aspect ratio (width / height) it is given.
 */
class CameraPreview extends TextureView {
    private float aspectRatio = 0f;

    CameraPreview(Context context) {
        super(context);
    }

    void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Asks for a new layout so that onMeasure applies the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        if (aspectRatio > 0f && width > 0) {
            // For example, a width of 1080 with a ratio of 0.75 gives a height of 1440. With a
            // ratio of 0 or a zero width, the default measurement stands.
            setMeasuredDimension(width, (int) (width / aspectRatio));
        }
    }

    void release() {
        setSurfaceTextureListener(null);
    }
}
