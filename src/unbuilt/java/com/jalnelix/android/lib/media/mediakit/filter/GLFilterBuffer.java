/*
 * Holds one framebuffer and texture pair with its size and texture target, and can read its pixels
 * back into a Bitmap. The fields are package-private, so GLFilterCanvas fills them in directly.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

public class GLFilterBuffer {

    int frameBufferId;
    int textureId;
    int width;
    int height;
    int textureType = GLES20.GL_TEXTURE_2D;
    GLFilterCanvas canvas;

    /**
     * Slots 0 to 2 take the framebuffer, 2D texture and program bindings; slots 3 to 6 take the
     * four viewport values x, y, width and height.
     */
    private final int[] temp = new int[7];

    public GLFilterBuffer(GLFilterCanvas canvas) {
        this.canvas = canvas;
    }

    public int getFrameBufferId() {
        return frameBufferId;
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

    public int getTextureType() {
        return textureType;
    }

    public GLFilterCanvas getCanvas() {
        return canvas;
    }

    /**
     * 必须在GL线程调用
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        saveState();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glViewport(0, 0, width, height);

        // Four bytes per pixel for RGBA, matching ARGB_8888 so copyPixelsFromBuffer fills the
        // whole bitmap; a 100 by 50 buffer needs 20000 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        bitmap.copyPixelsFromBuffer(buf);

        restoreState();

        // flip vertically
        Matrix matrix = new Matrix();
        // glReadPixels returns rows from the bottom up, so the copy is mirrored about its
        // horizontal centre line to put the first row at the top.
        matrix.postScale(1f, -1f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void saveState() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, temp, 0);
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, temp, 1);
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, temp, 2);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, temp, 3);
    }

    private void restoreState() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, temp[0]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, temp[1]);
        GLES20.glUseProgram(temp[2]);
        GLES20.glViewport(temp[3], temp[4], temp[5], temp[6]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GLFilterBuffer)) return false;
        GLFilterBuffer that = (GLFilterBuffer) o;
        // Identity rests on the GL object ids and the texture target only; width and height play
        // no part, and hashCode uses the same three fields.
        return frameBufferId == that.frameBufferId &&
                textureId == that.textureId &&
                textureType == that.textureType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(frameBufferId, textureId, textureType);
    }
}
