/*
 * Draws its own texture, then draws each child TextureRender over the same input texture with
 * alpha blending. Blending is enabled in onClearDraw, children run in onDrawPost, and blending is
 * turned off in onDrawOver. Children receive every viewport change and are cleaned and released
 * along with this render.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 覆盖渲染器
 */
public class OverlayRender extends BaseTextureRender {
    private List<TextureRender> renders = new ArrayList<>();




    @Override
    public void onViewPortChange(int width, int height) {
        super.onViewPortChange(width, height);
        for (TextureRender render : renders) {
            render.setViewPortSize(width,height);
        }
    }

    @Override
    public void onClearDraw() {
        super.onClearDraw();

        /**
         * 激活混合
         */
        GLES20.glEnable(GLES20.GL_BLEND);
        /**
         * 指定混合算法
         */
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onDrawPost() {
        super.onDrawPost();

        // Children run in insertion order, so later ones draw on top.
        for (TextureRender render : renders) {
            render.draw(textureId);
        }

    }

    @Override
    public void onDrawOver() {
        super.onDrawOver();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void cleanTexture() {
        super.cleanTexture();
        for (TextureRender render : renders) {
            render.cleanTexture();
        }
    }

    @Override
    public void release() {
        super.release();
        for (TextureRender render : renders) {
            render.release();
        }
        renders.clear();
    }

    public void addRender(TextureRender render) {
        ListUtils.add(renders,render);
    }

    public void removeRender(TextureRender render) {
        // Only a render that was actually in the list is released; any other is left untouched.
        boolean removed = ListUtils.remove(renders,render);
        if (removed) {
            render.release();
        }
    }
}
