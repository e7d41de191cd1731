package com.jalnelix.android.lib.media.mediakit.core.source;

import android.graphics.BitmapFactory;

import com.jalnelix.android.lib.media.mediakit.core.layer.ImageLayer;

/**
 * A still image: shown for as long as its clip lasts, so it has no length of its own.
 */
public class ImageSource extends MediaSource implements ImageLayer {
    private final int width;
    private final int height;

    public ImageSource(String path) {
        super(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        width = Math.max(options.outWidth, 0);
        height = Math.max(options.outHeight, 0);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean isValid() {
        return width > 0 && height > 0;
    }
}
