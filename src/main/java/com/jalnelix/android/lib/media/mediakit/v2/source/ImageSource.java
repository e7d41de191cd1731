/*
 * A DataSource that holds a reference to an Android Bitmap. The no-argument constructor leaves it
 * null, and nothing here copies or recycles the bitmap.
 */
package com.jalnelix.android.lib.media.mediakit.v2.source;

import android.graphics.Bitmap;

public class ImageSource implements DataSource<Bitmap> {

    private Bitmap bitmap;

    public ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ImageSource() {
    }

    @Override
    public void setDataSource(Bitmap dataSource) {
        this.bitmap = dataSource;
    }

    @Override
    public Bitmap getDataSource() {
        return bitmap;
    }
}
