package com.jalnelix.android.lib.vdplayer;

import android.view.Surface;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;

/**
 * A view that gives the player a surface to draw on and sizes itself to the video.
 */
public interface IRenderView {

    View getView();

    /**
     * True when the surface is resized to the video size and playback should wait for that.
     */
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    /**
     * 0 fits the video inside the view keeping its aspect ratio; any other value fills the view.
     */
    void setAspectRatio(int aspectRatio);

    /**
     * A callback added while the surface exists is told about it at once.
     */
    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    /**
     * When set, a destroyed surface is not reported, so the player keeps playing into it.
     */
    void setIgnoreDestroy(boolean ignored);

    interface ISurfaceHolder {

        void bindToMediaPlayer(IMediaPlayer mp);

        /**
         * The surface to draw on, for players of other types; null while there is none.
         */
        Surface openSurface();

        IRenderView getRenderView();
    }

    interface IRenderCallback {

        void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(ISurfaceHolder holder);
    }
}
