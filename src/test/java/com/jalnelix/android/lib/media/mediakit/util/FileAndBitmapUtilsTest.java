/*
 * Exercises the file and bitmap helpers under Robolectric with native graphics, so Bitmap compress
 * and decode run real codecs. Each test works in one shared cache subfolder that dir() recreates
 * on demand. The first test deletes that folder at its end, so no test may expect files left by
 * another. Together the tests cover copying, writing to a temp path and then moving, reading back
 * by path and by Uri, MIME lookup, quiet failure on absent input, JPEG decode with subsampling and
 * EXIF rotation, and the sample size picked for a size that does not halve evenly.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import com.jalnelix.android.lib.media.mediakit.MediaKit;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileAndBitmapUtilsTest {

    /**
     * Returns the test folder under the app cache dir, creating it and its parents. The mkdirs
     * result is ignored, since an existing folder is fine, and that matters once
     * copyMoveReadAndDelete has removed it.
     */
    private static File dir() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fileutils");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void copyMoveReadAndDelete() throws Exception {
        File dir = dir();
        File src = new File(dir, "a.txt");
        Files.write(src.toPath(), "shader source".getBytes(StandardCharsets.UTF_8));

        // The copy goes into a sub folder that the test never creates, so copyFile succeeding here
        // shows it makes the missing parent folders.
        File copy = new File(dir, "sub/b.txt");
        assertTrue(FileUtils.copyFile(src, copy));
        assertEquals("shader source", FileUtils.readFile(copy.getPath()));

        // a muxer writes to the temp path beside the target, then moves it over the old target
        String target = new File(dir, "out.mp4").getPath();
        // A one-byte file is put at the target first, so the move must replace an existing file;
        // the later read proves the old byte is gone.
        Files.write(new File(target).toPath(), new byte[]{1});
        String temp = FileUtils.createTempPath(target);
        // The temp path must sit in the target's own folder, so the move stays within one
        // directory.
        assertEquals(new File(target).getParent(), new File(temp).getParent());
        assertTrue(FileUtils.copyFile(src, new File(temp)));
        assertTrue(FileUtils.moveFile(temp, target));
        assertFalse(new File(temp).exists());
        assertEquals("shader source", FileUtils.readFile(target));
        assertEquals("video/mp4", FileUtils.getMimeTypeFromPath(target));

        // MediaKit is initialised only here, before the Uri-based read; the path-based helpers
        // above ran without it.
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals("shader source", FileUtils.loadString(Uri.fromFile(src)));

        // deletePath removes a folder with what it holds
        assertTrue(FileUtils.deletePath(dir.getPath()));
        // The folder is gone now, but dir() makes it again for the other tests.
        assertFalse(dir.exists());
    }

    @Test
    public void missingFilesFailWithoutThrowing() {
        File dir = dir();
        String missing = new File(dir, "none").getPath();
        assertNull(FileUtils.readFile(missing));
        // copyFile from an absent source returns false, and the next check shows it leaves no
        // empty target behind.
        assertFalse(FileUtils.copyFile(new File(missing), new File(dir, "x")));
        assertFalse(new File(dir, "x").exists());
        assertFalse(FileUtils.moveFile(missing, new File(dir, "y").getPath()));
        // deleteFile takes null and reports false rather than throwing.
        assertFalse(FileUtils.deleteFile(null));
        // The dot is in a folder name, not in the file name, so no extension is found and the MIME
        // type is null.
        assertNull(FileUtils.getMimeTypeFromPath(new File(dir, "no.extension/file").getPath()));
        // a missing image decodes to null, and its size reads as 0 x 0
        assertNull(BitmapUtils.decodeFile(missing, 100, 100));
        assertEquals(0, BitmapUtils.getBitmapSize(missing).x);
    }

    @Test
    public void decodeSamplesDownAndReadsExifRotation() throws Exception {
        // A solid red 400x300 bitmap is saved as JPEG at quality 90; JPEG loss is why the pixel
        // check further down allows a margin.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File jpeg = new File(dir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A freshly written JPEG has no orientation tag, so rotation reads 0; the tag is then
        // written in place through ExifInterface.
        assertEquals(0, BitmapUtils.getBitmapRotation(jpeg.getPath()));
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // 400x300 into 100x100: sample 2 gives 200x150, still too big, so 4 gives 100x75
        Bitmap sampled = BitmapUtils.decodeFile(jpeg.getPath(), 100, 100);
        assertEquals(100, sampled.getWidth());
        assertEquals(75, sampled.getHeight());
        // Pixel (50, 37) is at the centre of the 100x75 result.
        int pixel = sampled.getPixel(50, 37);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        assertEquals(90, BitmapUtils.getBitmapRotation(jpeg.getPath()));
        // no target size decodes at full size
        assertEquals(400, BitmapUtils.decodeFile(jpeg.getPath()).getWidth());
    }

    @Test
    public void sidesWithoutACommonStepStillFitTheTarget() {
        // 1001x1000 into 500x500: sample 3 gives 333x333
        assertEquals(3, BitmapUtils.getMaxSampleSize(1001, 1000, 500, 500));
    }
}
