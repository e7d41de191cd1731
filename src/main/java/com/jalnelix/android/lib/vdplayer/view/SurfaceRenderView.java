/*
 * Caches the surface's last state from the SurfaceHolder callbacks: whether it exists, its format
 * and its size. Each event is forwarded to every registered IRenderCallback through one shared
 * Holder. A callback added later gets the created event replayed from that cache, and the changed
 * event too once a size is known. Each sizing setter stores its value in RenderMeasure and
 * requests layout, and onMeasure takes its dimensions from RenderMeasure.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.player.IMediaPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Render view on a SurfaceView. Its surface buffer is set to the video size, so playback waits
 * until the surface reports that size.
 */
public class SurfaceRenderView extends SurfaceView implements IRenderView {

    private final RenderMeasure measure = new RenderMeasure();
    /**
     * A copy-on-write list lets a callback add or remove callbacks during a dispatch loop without
     * a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<IRenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Holder holder = new Holder();
    private boolean created;
    private int format;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean ignoreDestroy;

    public SurfaceRenderView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder sh) {
                created = true;
                for (IRenderCallback callback : callbacks) {
                    // The size is passed as 0 because it is only known once surfaceChanged
                    // arrives.
                    callback.onSurfaceCreated(holder, 0, 0);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder sh, int f, int width, int height) {
                // These values are cached so that addRenderCallback can replay this event to a
                // callback added late.
                created = true;
                format = f;
                surfaceWidth = width;
                surfaceHeight = height;
                for (IRenderCallback callback : callbacks) {
                    callback.onSurfaceChanged(holder, f, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder sh) {
                // The flag is cleared even when the destroy is ignored, so a callback added
                // afterwards gets no replay. The cached format and size stay as they were.
                created = false;
                if (ignoreDestroy) {
                    return;
                }
                for (IRenderCallback callback : callbacks) {
                    callback.onSurfaceDestroyed(holder);
                }
            }
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        measure.videoWidth = videoWidth;
        measure.videoHeight = videoHeight;
        if (videoWidth > 0 && videoHeight > 0) {
            // Sets the surface buffer to the video's pixel size and leaves scaling to the view. A
            // zero or negative size leaves the buffer unchanged.
            getHolder().setFixedSize(videoWidth, videoHeight);
        }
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
        // a SurfaceView cannot be rotated; the measured shape still follows the rotation
        measure.rotation = degree;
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
        if (created) {
            callback.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
            // A zero size means only surfaceCreated has run so far, so no changed event is
            // replayed.
            if (surfaceWidth > 0 && surfaceHeight > 0) {
                callback.onSurfaceChanged(holder, format, surfaceWidth, surfaceHeight);
            }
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
        // Worked: a 1920x1080 video with square samples and no rotation, given an exact 1000x1000
        // spec, keeps width 1000 and gets height (int)(1000/1.777), which is 562.
        int[] size = measure.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    private class Holder implements ISurfaceHolder {

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                mp.setDisplay(getHolder());
            }
        }

        @Override
        public Surface openSurface() {
            Surface surface = getHolder().getSurface();
            // An invalid surface, such as one already destroyed, comes back as null, as the
            // interface asks while there is none.
            return surface != null && surface.isValid() ? surface : null;
        }

        @Override
        public IRenderView getRenderView() {
            return SurfaceRenderView.this;
        }
    }
}
