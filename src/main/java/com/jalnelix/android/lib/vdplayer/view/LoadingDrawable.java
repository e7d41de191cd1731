/*
 * Draws a round-capped arc centred in the largest square that fits the bounds. Alpha and colour
 * filter go to the single Paint and trigger a redraw.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Loading spinner: a three-quarter ring in one colour. The view that shows it rotates it.
 */
public class LoadingDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int strokePx;

    public LoadingDrawable(int color, int strokePx) {
        this.strokePx = strokePx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokePx);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // Worked: bounds of 100x60 give a 60-pixel square from x 20 to 80. A 6-pixel stroke insets
        // the oval by 3 on each side, so the stroke stays inside that square.
        float size = Math.min(getBounds().width(), getBounds().height());
        float inset = strokePx / 2f;
        float left = getBounds().exactCenterX() - size / 2;
        float top = getBounds().exactCenterY() - size / 2;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        // The arc starts at -90 degrees, which is twelve o'clock, and sweeps 270 degrees
        // clockwise, leaving the top-left quarter open.
        canvas.drawArc(oval, -90, 270, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the arc never covers the whole bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
