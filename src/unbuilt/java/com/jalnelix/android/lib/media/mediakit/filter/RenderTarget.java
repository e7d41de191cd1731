/*
 * Describes one GL texture, plus a framebuffer when it has one, with its size and the texture
 * target it binds to. FrameRenderer fills the package-private fields directly.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import android.opengl.GLES20;

import java.util.Objects;

public class RenderTarget {
    FrameRenderer owner;
    int framebufferId;
    int textureId;
    int width;
    int height;
    private final int[] slots = new int[7];
    /**
     * FrameRenderer sets its input target to GL_TEXTURE_EXTERNAL_OES; ShaderFilter binds a texture
     * with this value.
     */
    int textureTarget = GLES20.GL_TEXTURE_2D;

    public RenderTarget(FrameRenderer owner) {
        this.owner = owner;
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureTarget() {
        return textureTarget;
    }

    public FrameRenderer getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RenderTarget)) return false;
        RenderTarget b = (RenderTarget) o;
        // Equality uses only the GL ids and texture target, not size or owner. FilterGroup's
        // contains and remove therefore match targets by the GL objects they name.
        return framebufferId == b.framebufferId&&textureId==b.textureId&&textureTarget==b.textureTarget;

    }

    @Override
    public int hashCode() {
        return Objects.hash(framebufferId, textureId, textureTarget);
    }
}
