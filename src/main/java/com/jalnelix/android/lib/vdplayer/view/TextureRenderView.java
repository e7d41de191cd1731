/*
 * Owns a Surface built over the TextureView's SurfaceTexture. Texture arrival, resizes and
 * destruction are forwarded to every registered IRenderCallback through one shared Holder. When
 * ignoreDestroy is set, a destroy is swallowed: the texture and the Surface outlive the detach,
 * and onAttachedToWindow puts the same texture back, so a player bound to that Surface keeps it.
 * Sizing goes through RenderMeasure, and rotation is also applied to the view itself.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Render view on a TextureView. The texture follows the view's size, so playback never waits for
 * a resize; rotation is applied to the view.
 */
public class TextureRenderView extends TextureView implements IRenderView {

    private final RenderMeasure measure = new RenderMeasure();
    private final CopyOnWriteArrayList<IRenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Holder holder = new Holder();
    /**
     * Null before the first texture arrives and after a destroy that is not ignored. While it is
     * set, addRenderCallback replays onSurfaceCreated.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean ignoreDestroy;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // A different texture replaces the old pair, so the old Surface and the old
                // texture are released first. The same texture handed back after a kept destroy
                // keeps its existing Surface.
                if (surfaceTexture != texture) {
                    if (surface != null) {
                        surface.release();
                    }
                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                    }
                    surfaceTexture = texture;
                    surface = new Surface(texture);
                }
                surfaceWidth = width;
                surfaceHeight = height;
                for (IRenderCallback callback : callbacks) {
                    callback.onSurfaceCreated(holder, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                for (IRenderCallback callback : callbacks) {
                    // Format is passed as 0 because the texture listener supplies none.
                    callback.onSurfaceChanged(holder, 0, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (ignoreDestroy) {
                    // kept for the player: the view releases nothing and hands the same texture
                    // back when it is attached again
                    return false;
                }
                // Callbacks hear of the destroy before the Surface is released, so they can unbind
                // the player while the Surface is still valid.
                for (IRenderCallback callback : callbacks) {
                    callback.onSurfaceDestroyed(holder);
                }
                surfaceTexture = null;
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself. That is
                // why only the Surface is released here and the texture field is just cleared.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // a texture kept through a destroy is put back into the view
        if (ignoreDestroy && surfaceTexture != null && getSurfaceTexture() != surfaceTexture) {
            setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        measure.videoWidth = videoWidth;
        measure.videoHeight = videoHeight;
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        measure.videoSarNum = videoSarNum;
        measure.videoSarDen = videoSarDen;
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        measure.rotation = degree;
        // The view itself is turned, while RenderMeasure inverts the ratio for 90 and 270, so the
        // measured box matches the turned picture.
        setRotation(degree);
        requestLayout();
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measure.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        callbacks.add(callback);
        if (surfaceTexture != null) {
            // Only the created event is replayed, carrying the last known size; no changed event
            // follows.
            callback.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void setIgnoreDestroy(boolean ignored) {
        ignoreDestroy = ignored;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measure.measure(widthMeasureSpec, heightMeasureSpec);
        // Worked: a 1080x1920 video rotated 90 degrees has ratio 0.5625, inverted to 1.777. In an
        // exact 1000x1000 spec it measures 1000x562.
        setMeasuredDimension(size[0], size[1]);
    }

    private class Holder implements ISurfaceHolder {

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                mp.setSurface(surface);
            }
        }

        @Override
        public Surface openSurface() {
            // Returns the cached Surface as it is: null before a texture arrives and after a
            // destroy that is not ignored.
            return surface;
        }

        @Override
        public IRenderView getRenderView() {
            return TextureRenderView.this;
        }
    }
}
