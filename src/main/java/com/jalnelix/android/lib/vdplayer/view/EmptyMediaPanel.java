/*
 * Meets the media panel contract with a bare View that draws no controls. It only remembers the
 * player and placeholder URI it is given and returns them. The duration, placeholder visibility
 * and error calls do nothing. It registers no state listener, so it never reacts to playback.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

public class EmptyMediaPanel extends View implements IMediaPanel{

    VDPlayerView player;
    Uri placeholderImageUri;

    public EmptyMediaPanel(Context context) {
        super(context);
    }

    public EmptyMediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyMediaPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPlayerView(VDPlayerView playerView) {
        // Only the reference is stored. No listener is attached, so replacing the player needs no
        // detaching.
        this.player = playerView;
    }

    @Override
    public void setPlaceholderImage(Uri uri) {
        this.placeholderImageUri = uri;
    }

    @Override
    public void setDefaultDuration(long duration) {

    }

    @Override
    public VDPlayerView getPlayerView() {
        return player;
    }

    @Override
    public Uri getPlaceholderImageUri() {
        return placeholderImageUri;
    }

    @Override
    public View getControllerView() {
        return this;
    }

    @Override
    public void hidePlaceholderImage() {

    }

    @Override
    public void showPlaceholderImage() {

    }

    @Override
    public void error(String msg, Throwable e) {

    }

}
