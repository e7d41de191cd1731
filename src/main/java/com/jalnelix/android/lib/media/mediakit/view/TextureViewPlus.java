/*
 * Keeps a TextureView's SurfaceTexture alive across detach once a frame has been drawn, so the
 * same texture can be put back instead of replaced by a new one. An internal listener receives the
 * view's callbacks and forwards them first to protected hooks, then to the caller's listener. The
 * shared surfaceTexture and frameDrawn fields decide whether a new surface is adopted or the kept
 * one is reattached. release() frees a kept texture explicitly.
 */
package com.jalnelix.android.lib.media.mediakit.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureViewPlus extends TextureView {

    private SurfaceTexture surfaceTexture;
    /**
     * Caller's listener, stored separately so that setting it never displaces internalListener on
     * the view.
     */
    private SurfaceTextureListener listener;
    private SurfaceTextureListener internalListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // With a kept texture that has shown a frame, the view gets the old texture back, and
            // neither the hooks nor the listener hear of the new surface.
            if(surfaceTexture!=null && frameDrawn) { //没有释放
                TextureViewPlus.super.setSurfaceTexture(surfaceTexture);
            }else {
                surfaceTexture = surface;
                if (surfaceTexture != null) {
                    // The subclass hook runs before the caller's listener.
                    onSurfaceAvailable(surfaceTexture, width, height);
                    if (listener != null) {
                        listener.onSurfaceTextureAvailable(surfaceTexture, width, height);
                    }
                }
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Before any frame the texture is freed here; after one it is kept for reattaching and
            // freed only by release().
            if(!frameDrawn){
                releaseSurface();
            }
            // Returning false tells TextureView not to release the texture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Once set, later destroy and available callbacks take the keep-and-reattach path.
            frameDrawn = true;
            if(surfaceTexture!=null) {
                onSurfaceUpdated(surfaceTexture);
                if (listener != null && surfaceTexture != null) {
                    listener.onSurfaceTextureUpdated(surfaceTexture);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }
    };

    private boolean frameDrawn = false;

    public TextureViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        installListener();
    }

    public TextureViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        installListener();
    }

    private void installListener(){
        // Goes to super because this class overrides setSurfaceTextureListener to only store the
        // caller's listener.
        TextureViewPlus.super.setSurfaceTextureListener(internalListener);
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // Null is ignored, and a texture that is already attached is neither set again nor
        // redrawn.
        if(surfaceTexture==null){
            return;
        }
        if (super.getSurfaceTexture() != surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
            super.setSurfaceTexture(surfaceTexture);
            forceRedraw();
        }
    }

    // Toggling opacity twice leaves it unchanged but forces the view to redraw.
    public void forceRedraw(){
        setOpaque(!isOpaque());
        setOpaque(!isOpaque());
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        // Returns the kept field rather than the view's own texture.
        return surfaceTexture;
    }

    private void releaseSurface() {
        if (surfaceTexture != null) {
            // The hook sees the texture before it is released; the listener is told afterwards,
            // with the same now-released object.
            onSurfaceTextureReleased(surfaceTexture);
            surfaceTexture.release();
            if (listener != null) {
                listener.onSurfaceTextureDestroyed(surfaceTexture);
            }
            surfaceTexture = null;
        }
        // Reset so that the next available callback adopts a fresh texture.
        frameDrawn = false;
    }

    /**
     * Needed to free a texture kept after a frame was drawn, since the destroy callback no longer
     * frees it then.
     */
    public void release() {
        releaseSurface();
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        this.listener = listener;
    }

    @Override
    public SurfaceTextureListener getSurfaceTextureListener() {
        return listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size changes are reported only while a texture is held.
        if (surfaceTexture != null) {
            onSurfaceSizeChanged(surfaceTexture, w, h);
            if (listener != null) {
                listener.onSurfaceTextureSizeChanged(surfaceTexture, w, h);
            }
        }
    }

    protected void onSurfaceTextureReleased(SurfaceTexture surfaceTexture) {

    }

    protected void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {

    }

    protected void onSurfaceUpdated(SurfaceTexture surfaceTexture){

    }

    protected void onSurfaceSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

}
