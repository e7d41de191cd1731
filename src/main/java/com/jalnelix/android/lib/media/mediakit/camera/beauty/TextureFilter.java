package com.jalnelix.android.lib.media.mediakit.camera.beauty;

/**
 * A texture filter: draws its input texture into an output texture (drawTexture) or onto the
 * surface, and can chain further filters after itself.
 */
public interface TextureFilter {
    void setShaderCode(String vertexShaderCode, String fragmentShaderCode);

    /**
     * Returns the output texture id.
     */
    int drawTexture(int textureId);

    boolean drawSurface(int textureId);

    boolean drawSelf(int frameBuffer, int textureId);

    int getTextureWidth();

    void setTextureWidth(int textureWidth);

    int getTextureHeight();

    void setTextureHeight(int textureHeight);

    void release();

    TextureFilter addFilter(TextureFilter filter);

    TextureFilter removeFilter(TextureFilter filter);

    TextureFilter clearFilter();
}
