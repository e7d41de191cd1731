/*
 * Media panel that shows a cover image over the player when playback is not showing. The image
 * comes from the framework's image service, loaded from the placeholder URI into the cover view.
 * complete stops the player, shows that placeholder and then the completed state, and
 * hidePlaceholderImage removes the cover from layout.
 */
package com.fenvolin.jalbelor.video.player;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.fenvolin.jalbelor.image.api.IImageService;
import com.fenvolin.jalbelor.video.R;
import com.qualator.framework.Framework;

public class MediaPanelCover extends MediaPanel {

    private ImageView cover;

    public MediaPanelCover(Context context) {
        super(context, R.layout.video_player_media_panel);
    }

    @Override
    protected void findViews() {
        // The base views are found first. The cover must be assigned before showPlaceholderImage
        // or hidePlaceholderImage runs.
        super.findViews();
        cover = (ImageView) findViewById(R.id.image_cover);
    }

    @Override
    public void showPlaceholderImage() {
        cover.setVisibility(View.VISIBLE);
        ((IImageService) Framework.service("image_service")).with(getContext())
                .load(getPlaceholderImageUri())
                .into(cover);
    }

    public void complete() {
        getPlayerView().stop();
        showPlaceholderImage();
        showComplete();
    }

    @Override
    public void hidePlaceholderImage() {
        cover.setVisibility(View.GONE);
    }
}
