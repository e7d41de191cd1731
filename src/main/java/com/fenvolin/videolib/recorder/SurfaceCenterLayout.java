/*
 * Lays out only the first child, at its own measured size, and centres it on any axis where it is
 * larger than this view, so the overflow is cropped equally on both sides. onMeasure sizes this
 * view through the superclass and then measures that child against the same specs. The
 * layout-params overrides wrap params in MarginLayoutParams so that measurement can read margins.
 * Later children are never measured or placed.
 */
package com.fenvolin.videolib.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SurfaceCenterLayout extends ViewGroup {

    public SurfaceCenterLayout(Context context) {
        super(context);
    }

    public SurfaceCenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceCenterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        int childTop = 0;
        View child = getChildAt(0);
        if (child != null) {
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // A wider child gets a negative offset of half the overflow. For example, a 1200 wide
            // child in a 1080 view gives 120/-2 = -60, spanning -60 to 1140. A child that is not
            // wider stays at left 0 instead of being centred.
            if (w > getWidth()) {
                childLeft = (w - getWidth()) / -2;
            }
            if (h > getHeight()) {
                childTop = (h - getHeight()) / -2;
            }
            child.layout(childLeft, childTop, childLeft + w, childTop + h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildAt(0) != null) {
            // measureChildWithMargins casts the child's params to MarginLayoutParams, which the
            // generate overrides below provide. Margins only affect measurement, because onLayout
            // ignores them.
            measureChildWithMargins(getChildAt(0), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(super.generateDefaultLayoutParams());
    }

    protected ViewGroup.LayoutParams generateLayoutParams(int width, int height) {
        return new MarginLayoutParams(width, height);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(super.generateLayoutParams(p));
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(super.generateLayoutParams(attrs));
    }
}
