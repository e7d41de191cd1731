/*
 * Immutable pair of a text region and its characters. AndroidMediaPlayer builds it from the
 * platform TimedText before passing it to listeners.
 */
package com.jalnelix.android.lib.vdplayer.player;

import android.graphics.Rect;

public class VDTimedText {

    private final Rect textBounds;

    private final String textChars;

    public VDTimedText(Rect bounds, String text) {
        this.textBounds = bounds;
        this.textChars = text;
    }

    public Rect getTextBounds() {
        return this.textBounds;
    }

    public String getTextChars() {
        return this.textChars;
    }

}
