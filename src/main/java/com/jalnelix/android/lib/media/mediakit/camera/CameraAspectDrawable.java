/*
 * Draws black bars across the top and bottom of its bounds, leaving a centered clear band whose
 * height follows an aspect code and the drawable's width. setAspectRatio jumps straight to a new
 * band height, while smoothAspectRatio animates it with a ValueAnimator and tells an
 * OnChangeAspectCallBack when the preview may switch. Around each change it asks the attached
 * CameraPreviewLayout to show its cover and then hide it after a delay; with no layout attached
 * those steps do nothing.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CameraAspectDrawable extends Drawable{

    private CameraPreviewLayout cameraPreviewLayout;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Aspect code: 0 is 9:16, 1 is 3:4, 2 is 1:1. smoothAspectRatio compares these codes
     * numerically, so a smaller code means a taller band.
     */
    public int currentAspectRatio = 0;
    private int aspectRectSize = 0;
    private int drawableWidth = 0;
    private int drawableHeight = 0;
    private ValueAnimator valueAnimator;

    public CameraAspectDrawable() {
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        drawableWidth = bounds.width();
        drawableHeight = bounds.height();

        // Runs while the band is still 0. setAspectRatio then replaces the bounds height with the
        // size derived from the width, so a width of 0 leaves the band at 0 and the next bounds
        // change tries again. Once set, later bound changes do not recompute the band.
        if (aspectRectSize == 0) {
            aspectRectSize = bounds.height();
            setAspectRatio(currentAspectRatio);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: bounds 1080x2400 with code 0 give a band of 1920, so each bar is 240 pixels
        // high; a band of 0 makes the two bars meet and cover everything.
        int vHeight = (drawableHeight - aspectRectSize) / 2;
        canvas.drawRect(0, 0, drawableWidth, vHeight, paint);
        canvas.drawRect(0, (drawableHeight + aspectRectSize) / 2, drawableWidth, drawableHeight, paint);
    }

    private void setAspectSize(int aspectSize) {
        aspectRectSize = aspectSize;
        invalidateSelf();
    }

    public void setCameraPreviewLayout(CameraPreviewLayout cameraPreviewLayout) {
        this.cameraPreviewLayout = cameraPreviewLayout;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setAspectRatio(int newAspectRatio) {
        currentAspectRatio = newAspectRatio;
        int currentTargetSize = getAspectSize(newAspectRatio);
        setAspectSize(currentTargetSize);
    }

    public void smoothAspectRatio(int newAspectRatio, OnChangeAspectCallBack animationSuccessCallBack) {
        int targetSize = getAspectSize(newAspectRatio);
        // Animates only once a width is known and the height really changes; otherwise the else
        // branch applies the code at once.
        if (drawableWidth > 0 && aspectRectSize != targetSize) {
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }
            valueAnimator = ValueAnimator.ofInt(aspectRectSize, targetSize);
            if (newAspectRatio < currentAspectRatio && animationSuccessCallBack != null) {
                animationSuccessCallBack.shouldChangeAspect();
            }
            showCover();
            valueAnimator.addUpdateListener(animation -> {
                int val = (int) animation.getAnimatedValue();
                setAspectSize(val);
                // currentAspectRatio changes only on the frame that lands on targetSize, so an
                // animation cancelled by a newer call leaves the old code, which that call then
                // compares against.
                if (val == targetSize) {
                    if (newAspectRatio >= currentAspectRatio && animationSuccessCallBack != null) {
                        animationSuccessCallBack.shouldChangeAspect();
                    }
                    currentAspectRatio = newAspectRatio;
                }
            });
            // The delayed hide is requested right after the show, before the 300 ms animation
            // starts, not when it ends.
            hideCover();
            valueAnimator.setDuration(300);
            valueAnimator.start();
        } else {
            currentAspectRatio = newAspectRatio;
            if (animationSuccessCallBack != null) {
                showCover();
                //不进行动画时，视作直接动画结束
                animationSuccessCallBack.shouldChangeAspect();
                hideCover();
            }
        }
    }

    private void showCover() {
        if (cameraPreviewLayout != null) {
            cameraPreviewLayout.showPreviewCover();
        }
    }

    private void hideCover() {
        if (cameraPreviewLayout != null) {
            cameraPreviewLayout.hidePreviewCoverDelayed();
        }
    }

    /**
     * Example for width 1080: code 0 gives 1920, code 1 gives 1440, code 2 gives 1080; any other
     * code gives 0, which fills the whole drawable with black.
     */
    private int getAspectSize(int aspectRatio) {
        int targetSize = 0;
        if (aspectRatio == 0) {
            // 9:16
            targetSize = drawableWidth * 16 / 9;
        } else if (aspectRatio == 2) {
            // 1:1
            targetSize = drawableWidth;
        } else if (aspectRatio == 1) {
            // 3:4
            targetSize = drawableWidth * 4 / 3;
        }
        return targetSize;
    }

    public interface OnChangeAspectCallBack {

        /**
         * 是否可以改变aspectRatio
         * 如果动画CameraAspectDrawable比例还没有改变时：
         * 当新的比率与旧的相等或大于时，该回调方法会在完全完成时才调用。
         * 当新的比率小于旧的，该回调方法会在动画开始前就调用。
         */
        void shouldChangeAspect();
    }

    public int getDrawableWidth() {
        return drawableWidth;
    }

    public int getDrawableHeight() {
        return drawableHeight;
    }
}
