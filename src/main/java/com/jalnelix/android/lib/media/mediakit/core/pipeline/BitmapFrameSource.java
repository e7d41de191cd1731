package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.graphics.Bitmap;

import com.jalnelix.android.lib.media.mediakit.core.layer.ImageLayer;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;

/**
 * Bitmap
 */
public class BitmapFrameSource extends FrameRenderer<ImageLayer> {
    private int rotation;

    public BitmapFrameSource(ImageLayer frameSource, FrameConfig frameConfig) {
        super(frameSource, frameConfig);
        // Holds the value from BitmapUtils.getBitmapRotation. It is passed to uploadBitmap on every
        // decode.
        this.rotation = BitmapUtils.getBitmapRotation(frameSource.getPath());
    }

    @Override
    protected void onSizeChanged(int scaledWidth, int scaledHeight) {
        // Re-decoded at the scaled size whenever updateScale reports a change. The bitmap is
        // recycled once uploaded.
        Bitmap bitmap = BitmapUtils.decodeFile(getFrameSource().getPath(), scaledWidth, scaledHeight);
        texture.getRenderTarget().uploadBitmap(bitmap, rotation);
        BitmapUtils.recycleBitmap(bitmap);
    }

    @Override
    protected void onSeek(int ms) {

    }

    @Override
    protected void onSeekDelta(int delta, int ms) {

    }

    @Override
    protected void attachTexture(TextureFrame texture) {

    }

    @Override
    protected boolean isEndOfStream() {
        // A still image never ends, so isEnded depends only on the seek state.
        return false;
    }
}
