/*
 * Checks that BitmapFactoryWrapper.decodeFile reads both an app-private PNG and one in the shared
 * Pictures directory, with real native graphics so sizes and pixels can be compared. A
 * MediaStoreProvider built under the "media" authority counts image records. The private file
 * leaves none, while the shared file ends with exactly one row whose _data is its path.
 */
package com.fenvolin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.fenvolin.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes compress and decode do real work, so width, height and pixel checks
 * hold.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFactoryWrapperTest {

    /**
     * Writes a solid-colour PNG at quality 100, creating the directory first, and returns the
     * file.
     */
    private static File png(File dir, String name, int width, int height, int color) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Job: a private file is read by path, a shared one through its MediaStore record. */
    @Test
    public void decodesPrivateAndSharedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Globals.init with the application runs before any decode.
        Globals.init(app, false);
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();

        File own = png(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "own.png", 4, 3, Color.RED);
        Bitmap ownBitmap = BitmapFactoryWrapper.decodeFile(app, own.getPath());
        assertEquals(4, ownBitmap.getWidth());
        assertEquals(Color.RED, ownBitmap.getPixel(0, 0));
        // No image rows after the private decode: the private path is read without a MediaStore
        // record.
        assertEquals(0, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));

        File shared = png(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "shared.png", 6, 5, Color.BLUE);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode returns null but still fills outWidth, and this holds for a shared
        // file too.
        opts.inJustDecodeBounds = true;
        assertNull(BitmapFactoryWrapper.decodeFile(app, shared.getPath(), opts));
        assertEquals(6, opts.outWidth);
        Bitmap sharedBitmap = BitmapFactoryWrapper.decodeFile(app, shared.getPath());
        assertEquals(5, sharedBitmap.getHeight());
        assertEquals(Color.BLUE, sharedBitmap.getPixel(0, 0));
        // After a bounds decode and a full decode of the shared file there is exactly one row
        // keyed by its path, not two.
        assertEquals(1, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", shared.getPath()));
    }
}
