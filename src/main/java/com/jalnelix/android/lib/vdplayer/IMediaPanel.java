package com.jalnelix.android.lib.vdplayer;

import android.net.Uri;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

/**
 * Control overlay of a VDPlayerView, which adds getControllerView() over the video at full size.
 */
public interface IMediaPanel {

    void setPlayerView(VDPlayerView playerView);

    VDPlayerView getPlayerView();

    void setPlaceholderImage(Uri uri);

    Uri getPlaceholderImageUri();

    /**
     * Duration to show while the player does not know it yet; -1 for none.
     */
    void setDefaultDuration(long duration);

    View getControllerView();

    void showPlaceholderImage();

    void hidePlaceholderImage();

    void error(String msg, Throwable e);
}
