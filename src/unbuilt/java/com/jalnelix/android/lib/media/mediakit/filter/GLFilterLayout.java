/*
 * A FrameLayout that sends its content child through FilterRenderer instead of drawing it straight
 * onto the canvas, and shows the output on a GLTextureView it adds as its first child. drawChild
 * gives each non-texture child to renderer.drawToSurface. The renderer calls back through
 * frameProvider to draw the child with the plain FrameLayout logic and to request a render, which
 * reaches renderer.drawFrame via onDrawFrame. Invalidations from the content are merged into one
 * posted invalidate, cleared by each draw or on detach.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFilterLayout extends FrameLayout implements GLTextureView.Renderer {
    private GLTextureView textureView;
    private FilterRenderer renderer;

    /**
     * True from the moment a descendant invalidation posts invalidateRunnable until the next draw
     * or detach, so at most one runnable is queued at a time.
     */
    private boolean invalidatePending;
    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the invalidate if a draw already ran and cleared the flag before this runnable
            // was executed.
            if (invalidatePending) {
                invalidate();
            }
        }
    };

    private final FilterRenderer.FrameProvider frameProvider = new FilterRenderer.FrameProvider() {
        @Override
        public boolean draw(Canvas canvas, View child, long drawingTime) {
            // Calls FrameLayout's drawChild directly, bypassing this class's override, so the
            // renderer can draw the child without looping back into drawToSurface.
            return GLFilterLayout.super.drawChild(canvas, child, drawingTime);
        }

        @Override
        public void prepareDraw() {
            requestRender();
        }
    };

    public GLFilterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLFilterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        renderer = new FilterRenderer();
        renderer.setFrameProvider(frameProvider);
        textureView = new GLTextureView(getContext());
        textureView.setEGLContextClientVersion(3);
        textureView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        textureView.setRenderer(this);
        textureView.setRenderMode(0);
        textureView.setOpaque(false);
        setWillNotDraw(false);
        // Added first, so the texture view is child index 0 and a content view added later is
        // index 1.
        addView(textureView);
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        // Invalidations coming from the texture view are ignored, since only changes in the
        // content need a new filtered frame.
        if (child != textureView && !invalidatePending) {
            invalidatePending = true;
            post(invalidateRunnable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures the children, and the second forces this layout to the content
        // child's size, or 0x0 without one. For example, a child measured at 300x200 makes the
        // layout exactly 300x200.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // More than two children means more than one content view beside the texture view.
        if (getChildCount() > 2) {
            throw new IllegalArgumentException("GLFrameLayout only support one child");
        }
        int measuredWidth = 0;
        int measuredHeight = 0;
        // index 0 is the texture view, index 1 the filtered content
        View view = getChildAt(1);
        if (view != null) {
            measuredWidth = view.getMeasuredWidth();
            measuredHeight = view.getMeasuredHeight();
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // reset pending flag
        clearInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearInvalidate();
    }

    private void clearInvalidate() {
        invalidatePending = false;
        removeCallbacks(invalidateRunnable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The renderer's size is updated only when the layout bounds actually change.
            renderer.setSize(getWidth(), getHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != textureView) { // draw to surface
            return renderer.drawToSurface(canvas, child, drawingTime);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderer.rebindTexture();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        renderer.drawFrame();
    }

    public int getFilterSize() {
        return renderer.getAuxFilterCount();
    }

    public void setBufferCacheSize(int max) {
        renderer.setMaxPoolSize(max);
    }

    public void requestRender() {
        textureView.requestRender();
    }
}
