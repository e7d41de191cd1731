/*
 * Declares what a video player offers beyond Player: access to its video track and render,
 * settings for rotation, texture processing and preview ratio, and a set of preview targets to
 * draw into.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.WDTextureProcessListener;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.v2.data.TextureRatio;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrackRender;

/**
 * A player of a video track that draws its frames onto preview surfaces (WDVideoPlayer, and
 * WDMediaPlayer for its video part).
 */
interface VideoPlayer extends Player {
    VideoTrack getVideoTrack();

    void setTrackRender(VideoTrackRender render);

    void setRotationType(RotationType rotationType);

    void setTextureProcessListener(WDTextureProcessListener listener);

    void setPreviewRatio(TextureRatio ratio);

    /**
     * Each kind of preview target, Surface or SurfaceTexture, has an add and a matching remove.
     * Adding returns a VideoSurface for that target.
     */
    VideoSurface addPreview(Surface surface);

    VideoSurface addPreview(SurfaceTexture surfaceTexture);

    void removePreview(Surface surface);

    void removePreview(SurfaceTexture surfaceTexture);

    void updatePreview();
}
