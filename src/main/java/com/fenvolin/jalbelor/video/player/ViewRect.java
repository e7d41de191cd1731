/*
 * Takes a snapshot of a view's size and margins once, in the constructor. Later layout changes are
 * not followed, since nothing updates the fields afterwards.
 */
package com.fenvolin.jalbelor.video.player;

import android.view.View;
import android.view.ViewGroup;

/**
 * A view's size and margins as laid out when it is recorded; the media panels scale their bottom
 * views from it.
 */
public class ViewRect {

    private final int width;
    private final int height;
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;

    public ViewRect(View view) {
        // Width and height are 0 if the view has not been laid out yet.
        width = view.getWidth();
        height = view.getHeight();
        // Layout params without margins, or no params at all, leave all four margins at 0.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            leftMargin = params.leftMargin;
            topMargin = params.topMargin;
            rightMargin = params.rightMargin;
            bottomMargin = params.bottomMargin;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }
}
