/*
 * Composites a list of child drawers into one offscreen texture. On draw it attaches that texture
 * to a framebuffer, clears it to the background color and enables blending with GL_ONE and
 * GL_ONE_MINUS_SRC_ALPHA. Each child then draws in list order, and the texture id is returned. The
 * texture is recreated at the viewport size whenever that size changes. Children are re-sorted
 * with the comparator after each add or remove.
 */
package com.jalnelix.android.lib.media.mediakit.v2.texture;

import android.graphics.Color;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OverlayDrawer extends BaseTextureDrawer {

    /**
     * The render target, sized to the viewport. It is 0 before the first size change and -1 after
     * release.
     */
    private int outTextureId;
    private int frameBufferId = 0;


    private List<TextureDrawer> renderList = new ArrayList<>();
    private Comparator<TextureDrawer> comparator;

    public OverlayDrawer() {
    }

    @Override
    protected void onViewSizeChange(int width, int height) {
        super.onViewSizeChange(width, height);
        update();
    }

    /**
     * Deletes the old target and allocates an uninitialized RGBA texture at the new viewport size.
     */
    private void update() {
        GlUtils.deleteTexture(outTextureId);
        outTextureId = GlUtils.createTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, getWidth(), getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * Replaces the base drawing, so the base background and texture passes are not used here.
     */
    @Override
    public int onDraw() {
        // No target yet means no viewport size has been set since construction or release.
        if (outTextureId <= 0) {
            return outTextureId;
        }
        if (frameBufferId <= 0) {
            // The framebuffer is created on the first draw, and again after release sets it to -1.
            frameBufferId = GlUtils.createFramebuffer();
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outTextureId, 0);
        int backgroundColor = getBackgroundColor();
        GLES20.glClearColor(
                Color.red(backgroundColor) / 255.0f,
                Color.green(backgroundColor) / 255.0f,
                Color.blue(backgroundColor) / 255.0f,
                Color.alpha(backgroundColor) / 255.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Rewinds the base buffers and sets this drawer's viewport before the children draw.
        onDrawPre();
        onDrawPort();
        for (TextureDrawer render : renderList) {
            render.draw();
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        return outTextureId;
    }

    /**
     * Besides the base cleanup, frees the framebuffer and target and releases every child. The
     * target comes back at the next viewport size change.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        GlUtils.deleteFramebuffer(frameBufferId);
        GlUtils.deleteTexture(outTextureId);
        for (TextureDrawer textureRender : renderList) {
            textureRender.release();
        }
        frameBufferId = -1;
        outTextureId = -1;
    }


    public void addRender(TextureDrawer glTextureRender) {
        ListUtils.add(renderList, glTextureRender);
        ListUtils.sort(renderList, comparator);
    }

    public void removeRender(TextureDrawer glTextureRender) {
        ListUtils.remove(renderList, glTextureRender);
        ListUtils.sort(renderList, comparator);
    }

    /**
     * Removes children without releasing them.
     */
    public void clearRender() {
        renderList.clear();
    }

    /**
     * Takes effect at the next add or remove, which re-sort the list.
     */
    public void setComparator(Comparator<TextureDrawer> comparator) {
        this.comparator = comparator;
    }
}
