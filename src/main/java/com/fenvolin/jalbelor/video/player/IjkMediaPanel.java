/*
 * Draws over the player in two layers: a full-size placeholder image and a centred white message
 * that stays hidden until an error. The player hands it its PlayerView and IjkVideoView through
 * the setters. The panel returns itself as the controller view, so the panel itself is what sits
 * on top of the video.
 */
package com.fenvolin.jalbelor.video.player;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * PlayerView's own panel: the placeholder image over the video while it is not playing, and the
 * error message when playback fails. It has no controls.
 */
public class IjkMediaPanel extends FrameLayout implements IMediaPanel {

    private final ImageView placeholder;
    private final TextView message;
    private Uri placeholderImageUri;
    private PlayerView playerView;
    private IjkVideoView videoPlayer;

    public IjkMediaPanel(Context context) {
        super(context);
        // The image is added first, so the message added after it lies above the image.
        placeholder = new ImageView(context);
        placeholder.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setVisibility(GONE);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public View getControllerView() {
        return this;
    }

    @Override
    public void setPlayer(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void setVideoPlayer(IjkVideoView video) {
        this.videoPlayer = video;
    }

    @Override
    public IjkVideoView getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    public void showPlaceholderImage() {
        placeholder.setVisibility(VISIBLE);
    }

    @Override
    public void hidePlaceholderImage() {
        placeholder.setVisibility(GONE);
        // The message is hidden along with the image, so an error shown earlier does not stay over
        // the video.
        message.setVisibility(GONE);
    }

    @Override
    public void setPlaceholderImage(Uri imageUri) {
        // The uri is kept for getPlaceholderImageUri, since the ImageView does not hand it back.
        placeholderImageUri = imageUri;
        placeholder.setImageURI(imageUri);
    }

    @Override
    public Uri getPlaceholderImageUri() {
        return placeholderImageUri;
    }

    @Override
    public void error(String msg, Throwable e) {
        // Only the text is used; the throwable is dropped and the placeholder keeps whatever
        // visibility it had.
        message.setText(msg);
        message.setVisibility(VISIBLE);
    }
}
