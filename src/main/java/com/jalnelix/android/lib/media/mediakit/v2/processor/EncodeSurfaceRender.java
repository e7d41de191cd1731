/*
 * Draws one texture, flipped vertically, into the current EGL surface for encoding. Setters do not
 * touch the drawer directly. They queue work on a RunQueue, which onSurfaceRender drains right
 * before drawing, once onSurfaceCreate has built the drawer.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.RunQueue;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EGLSurfaceRender;
import com.jalnelix.android.lib.media.mediakit.v2.texture.BaseTextureDrawer;
import com.jalnelix.android.lib.media.mediakit.v2.texture.TextureDrawer;

class EncodeSurfaceRender implements EGLSurfaceRender {
    private TextureDrawer textureDrawer;

    private static float[] FLIP_TEXTURE_MATRIX = MatrixUtils.newMatrix();

    static {
        // Together with the translate, this maps texture coordinate t to 1 - t: 0 becomes 1 and 1
        // becomes 0.
        Matrix.scaleM(FLIP_TEXTURE_MATRIX, 0, 1f, -1f, 1f);
        Matrix.translateM(FLIP_TEXTURE_MATRIX, 0, 0, -1f, 0);
    }

    private RunQueue runQueue = new RunQueue();

    public EncodeSurfaceRender() {

    }

    public void setTextureId(int textureId) {
        runQueue.post(new Runnable() {
            @Override
            public void run() {
                textureDrawer.setTextureId(textureId);
            }
        });
    }

    public void setTextureSize(int w, int h) {
        runQueue.post(new Runnable() {
            @Override
            public void run() {
                textureDrawer.setTextureSize(w,h);
            }
        });
    }

    public void setOutputSize(int w, int h) {
        runQueue.post(new Runnable() {
            @Override
            public void run() {
                textureDrawer.setViewPort(0, 0, w, h);
            }
        });

    }

    @Override
    public void onSurfaceCreate() {
        textureDrawer = new BaseTextureDrawer();
        textureDrawer.setTextureMatrix(FLIP_TEXTURE_MATRIX);
    }

    @Override
    public void onSurfaceRender() {
        // Framebuffer 0 is GL's default framebuffer, so the draw lands on the EGL surface.
        GlUtils.bindFramebuffer(0);
        // Queued setters run only here, where the drawer exists.
        runQueue.run();
        textureDrawer.draw();
    }

    @Override
    public void onSurfaceRelease() {
        // Pending setters are dropped along with the drawer, which must be recreated by
        // onSurfaceCreate before any further render.
        runQueue.release();
        textureDrawer.release();
        textureDrawer = null;
    }
}
