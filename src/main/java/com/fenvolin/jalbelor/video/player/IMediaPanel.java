/*
 * Contract for the control overlay that PlayerView stacks over its video view: it exposes its
 * view, binds to both players, toggles enablement and a placeholder image, and reports errors.
 */
package com.fenvolin.jalbelor.video.player;

import android.net.Uri;
import androidx.annotation.Nullable;
import android.view.View;

import com.qualator.framework.annotation.Export;

@Export
public interface IMediaPanel {
    View getControllerView();

    void setPlayer(PlayerView playerView);

    void setVideoPlayer(IjkVideoView video);

    IjkVideoView getVideoPlayer();

    boolean isEnabled();

    void setEnabled(boolean enable);

    void showPlaceholderImage();

    void hidePlaceholderImage();

    void setPlaceholderImage(Uri imageUri);

    Uri getPlaceholderImageUri();

    void error(@Nullable String msg, @Nullable Throwable e);
}
