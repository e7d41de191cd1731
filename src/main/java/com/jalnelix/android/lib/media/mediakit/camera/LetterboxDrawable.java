/*
 * Draws black bars over the top and bottom of its bounds, leaving a centred band whose height
 * follows the aspect mode and the drawable's width. setAspectMode changes the band at once, while
 * animateToAspectMode moves it over 300 ms with a ValueAnimator and runs a callback at a point
 * that depends on the direction. During a change it asks an attached CameraPreviewLayout to show
 * its blurred cover and schedules the cover's delayed hide.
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

public class LetterboxDrawable extends Drawable {
    private ValueAnimator animator;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int aspectMode = 0; // 0 9:16 1 3:4 2 1:1
    private int bandHeight = 0;
    private int drawWidth = 0;
    private int drawHeight = 0;
    private CameraPreviewLayout previewLayout;


    public LetterboxDrawable() {
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        drawWidth = bounds.width();
        drawHeight = bounds.height();
        // A bandHeight of 0 means no bounds have been seen yet. The first bounds initialise it, and
        // the bars are then sized for the current mode.
        if (bandHeight == 0) {
            bandHeight = bounds.height();
            setAspectMode(aspectMode);
        }

    }

    @Override
    public void draw(Canvas canvas) {
        // bandHeight is the visible middle band; the bars fill the space above and below it. For
        // example, drawHeight 2340 and band 1440 give black rows 0 to 450 and 1890 to 2340. A band
        // of 0 blacks out the whole area.
        canvas.drawRect(0, 0, drawWidth, (drawHeight - bandHeight) /  2, paint);
        canvas.drawRect(0, (drawHeight + bandHeight) /  2, drawWidth, drawHeight, paint);
    }

    private void setBandHeight(int bandHeight) {
        this.bandHeight = bandHeight;
        // invalidateSelf asks the host view to redraw the bars at the new height.
        invalidateSelf();
    }

    public void setPreviewLayout(CameraPreviewLayout previewLayout) {
        this.previewLayout = previewLayout;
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
        // Translucent because the middle band is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    public void setAspectMode(int aspectMode) {
        this.aspectMode = aspectMode;
        int height = heightForMode(aspectMode);
        setBandHeight(height);
    }

    public void animateToAspectMode(int aspectMode, Callback callback) {

        int height = heightForMode(aspectMode);
        // With no width yet, or no height change, there is nothing to animate: the mode is stored
        // and the callback runs at once between showing the cover and scheduling its hide. A
        // stored mode reaches the bars through onBoundsChange when the first bounds arrive.
        if (drawWidth <= 0 || bandHeight == height) {
            this.aspectMode = aspectMode;
            if (callback != null) {
                showCover();
                callback.onComplete();
                hideCover();
            }
            return;
        }
        if (animator != null) {
            // Cancelling stops the old animation before its end value, so its completion step
            // never runs.
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(bandHeight, height);
        // Lower mode numbers give taller bands (width 1080: mode 0 gives 1920, mode 1 gives 1440,
        // mode 2 gives 1080). Going to a taller band, such as 2 to 0, runs the callback before the
        // bars move; going to a shorter one runs it when the band reaches its end value.
        if (aspectMode < this.aspectMode && callback != null)  {
            callback.onComplete();
        }
        showCover();
        animator.addUpdateListener((valueAnimator) -> {
            int value = (int) valueAnimator.getAnimatedValue();
            setBandHeight(value);
            if (value == height) {
                // this.aspectMode still holds the old mode here, because it is updated only after
                // this check.
                if (aspectMode >= this.aspectMode && callback != null) {
                    callback.onComplete();
                }
                this.aspectMode = aspectMode;
            }
        });
        // The hide is scheduled before the animation starts; its 700 ms delay outlasts the 300 ms
        // animation.
        hideCover();
        animator.setDuration(300);
        animator.start();
    }

    private void showCover() {
        if (previewLayout != null) {
            previewLayout.showPreviewCover();
        }
    }

    private void hideCover() {
        if (previewLayout != null) {
            previewLayout.hidePreviewCoverDelayed();
        }
    }

    private int heightForMode(int aspectMode) {
        // Modes other than 0, 1 and 2 give height 0, which blacks out the whole area. Integer
        // division truncates, so width 1000 in mode 0 gives 1777.
        int height = 0;
        if (aspectMode == 0) {
            // 9:16 mode
            height = drawWidth * 16 / 9;
        } else if (aspectMode == 2) {
            // 1:1 mode
            height = drawWidth;
        } else if (aspectMode == 1) {
            // 3:4 mode
            height = drawWidth * 4 / 3;
        }
        return height;
    }

    public interface Callback {
        void onComplete();
    }
}
