/*
 * Draws an external OES texture: the constructor swaps in a fragment shader that samples OES, and
 * the bind step targets GL_TEXTURE_EXTERNAL_OES instead of GL_TEXTURE_2D.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * YUV数据渲染，基于扩展的TEXTURE_EXTERNAL_OES绑定
 */

public class YUVRender extends BaseTextureRender {
    public YUVRender() {
        // TEXTURE_EXTERNAL_OES类型的纹理，需要shader里面添加一行扩展声明，否则采样失败
        setFragmentShaderAssetPath("shader/oes_fragment.glsl");
    }

    @Override
    public void onBindTextureId() {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getBindTextureId());
    }
}
