/*
 * Runs a chain of GpuFilter objects that draw into two offscreen textures. The textures are
 * attached in turn to one framebuffer, so each filter reads the previous filter's output, and the
 * optional final filter runs last. process returns the id of whichever texture was written last.
 * The textures and the framebuffer are created lazily on the first process call. They are
 * destroyed on every size change and rebuilt at the new size on the next draw. The filter list is
 * guarded by synchronizing on the group.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 滤镜链，用于组合多种滤镜
 */
public class FilterGroup extends GpuFilter {
    /**
     * 翻转矩阵
     */
    private static float[] flipMatrix = MatrixUtils.newMatrix();

    static {
        // 上下翻转
        Matrix.scaleM(flipMatrix, 0, 1, -1, 1);
        Matrix.translateM(flipMatrix, 0, 0, -1, 0);
    }

    private List<GpuFilter> filters;

    /**
     * Zero before the first allocation and -1 after releaseFramebuffer; allocateTextures treats
     * any value not above zero as needing a new framebuffer and new textures.
     */
    private int framebuffer = 0;
    /**
     * Ping-pong targets: with filters f0, f1, f2 the chain writes input→[0], [0]→[1], [1]→[0], and
     * a final filter would then write to [1].
     */
    private int[] textureIds;
    private boolean sortPending;

    private Comparator<GpuFilter> comparator;

    /**
     * 最终的滤镜
     */
    private GpuFilter finalFilter;

    public FilterGroup() {
        this.filters = new ArrayList<>();
        this.textureIds = new int[2];
        this.sortPending = false;
    }

    @Override
    public int process(int inputTexture) {
        // 程序不可用时直接返回输入纹理
        if (!useProgram()) {
            return inputTexture;
        }

        prepareDraw();

        int outputTextureId;
        int iCurTex = inputTexture;
        allocateTextures();
        int replacedTexture = 0;

        if (textureIds != null && textureIds.length > 0) {
            // 避免重复渲染到同一个纹理
            int i = -1;
            // If the caller passes in one of this group's own textures, for example an earlier
            // result of process, a filter could sample and render into the same texture; that slot
            // gets a fresh texture and the old id is kept in replacedTexture.
            for (int k = 0; k < textureIds.length; k++) { if (textureIds[k] == inputTexture) { i = k; } }
            if (i >= 0) {
                replacedTexture = textureIds[i];
                textureIds[i] = GlUtils.createTexture();
                // glTexImage2D allocates storage for the texture currently bound to GL_TEXTURE_2D,
                // at the group's current output size, so it must directly follow the texture
                // creation.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, getWidth(), getHeight(),
                        0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
        }

        // 1、按顺序执行滤镜链，赋予纹理
        int i = 0;
        synchronized (this) {
            for (GpuFilter filter : filters) {
                // 渲染到帧缓存，使用滤镜程序
                filter.onOutputSizeChanged(getWidth(), getHeight());
                // A filter whose program can't be built draws nothing; the earlier result stays.
                if (!filter.useProgram()) {
                    continue;
                }
                GlUtils.bindFramebuffer(framebuffer);
                // 将纹理附着到帧缓存
                outputTextureId = textureIds[i % textureIds.length];
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, outputTextureId, 0);
                // Source is the previous result, or the group input for the first filter that
                // actually draws.
                filter.process(iCurTex);
                iCurTex = outputTextureId;

                // i counts only filters that drew, so a skipped filter does not break the
                // alternation between the two targets.
                i++;
            }
        }

        // 最后一个滤镜，渲染
        if (finalFilter != null) {
            finalFilter.onOutputSizeChanged(getWidth(), getHeight());
            // The final filter draws to the offscreen framebuffer like the others.
            GlUtils.bindFramebuffer(framebuffer);
            // Uses the slot after the last one written; if no filter drew, i is 0 and the final
            // filter reads the group input.
            outputTextureId = textureIds[i % textureIds.length];
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, outputTextureId, 0);
            finalFilter.process(iCurTex);
            iCurTex = outputTextureId;
        }

        // The displaced texture is deleted only when it is not being returned; if nothing drew,
        // iCurTex is still the input, which is that same texture, so it survives.
        if (replacedTexture != 0 && replacedTexture != iCurTex) {
            GlUtils.deleteTexture(replacedTexture);
        }

        return iCurTex;
    }

    @Override
    public void onSizeChanged(int outputWidth, int outputHeight) {
        super.onSizeChanged(outputWidth, outputHeight);
        // 大小变化后，要重新销毁和创建资源
        onDestroy();
    }

    private void allocateTextures() {
        if (framebuffer > 0) {
            return;
        }
        framebuffer = GlUtils.createFramebuffer();
        // 创建帧缓存纹理
        for (int i = 0; i < textureIds.length; ++i) {
            textureIds[i] = GlUtils.createTexture();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, getWidth(), getHeight(),
                    0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            super.onDestroy();
            synchronized (this) {
                for (GpuFilter filter : filters) {
                    filter.onDestroy();
                }
            }
            if (finalFilter != null) {
                finalFilter.onDestroy();
            }
            GlUtils.deleteTextures(textureIds);
            textureIds = new int[textureIds.length];
            releaseFramebuffer();
        }
    }

    public void releaseFramebuffer() {
        GlUtils.deleteFramebuffer(framebuffer);
        // -1 rather than 0 still fails the positive check, so the next allocateTextures call
        // recreates the framebuffer and textures.
        framebuffer = -1;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        synchronized (this) {
            for (GpuFilter filter : filters) {
                filter.onRelease();
            }
            filters.clear();
        }
        if (finalFilter != null) {
            finalFilter.onRelease();
        }
        comparator = null;
        sortPending = false;
    }

    public void addFilter(GpuFilter filter) {
        synchronized (this) {
            ListUtils.add(filters, filter);
            // Sorting happens only here, after each add; setting a comparator later does not
            // reorder filters already in the list.
            if (comparator != null) {
                Collections.sort(filters, comparator);
            }
        }
    }

    public void setComparator(Comparator<GpuFilter> comparator) {
        this.comparator = comparator;
    }
}
