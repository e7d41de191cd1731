/*
 * Same filter as the base, except the input is bound on the external OES target used for stream
 * textures instead of GL_TEXTURE_2D.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * 外部纹理管理
 */
public class ExternalTextureFilter extends GpuFilter {
    @Override
    public void bindInputTexture() {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getTextureId());
    }

}
