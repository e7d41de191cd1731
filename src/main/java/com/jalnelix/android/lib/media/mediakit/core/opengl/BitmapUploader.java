package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

/**
 * Draws a Bitmap at its own size: the bitmap goes into a texture of its own, which the
 * TextureDrawer draws into the current framebuffer (GlTexture.uploadBitmap draws it into the
 * target texture this way). A non-zero flip turns the picture upside down.
 */
class BitmapUploader extends TextureDrawer {

    private GlTexture bitmapTexture;

    BitmapUploader() {
        setScaleType(ScaleType.FIT_XY);
    }

    public void setBitmap(Bitmap bitmap, int flip) {
        checkNotReleased();
        if (bitmapTexture == null || bitmapTexture.isReleased()) {
            bitmapTexture = new GlTexture(GLES20.GL_TEXTURE_2D);
            bitmapTexture.create();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture.getTextureId());
        EglCore.checkGlError();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        EglCore.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmapTexture.setWidth(bitmap.getWidth());
        bitmapTexture.setHeight(bitmap.getHeight());
        setWidth(bitmap.getWidth());
        setHeight(bitmap.getHeight());

        float[] textureMatrix = getTextureMatrix();
        MatrixUtils.resetMatrix(textureMatrix);
        if (flip != 0) {
            Matrix.translateM(textureMatrix, 0, 0, 1, 0);
            Matrix.scaleM(textureMatrix, 0, 1, -1, 1);
        }
        setInputTexture(bitmapTexture);
    }

    @Override
    protected void delete() {
        if (bitmapTexture != null) {
            bitmapTexture.release();
            bitmapTexture = null;
        }
        super.delete();
    }
}
