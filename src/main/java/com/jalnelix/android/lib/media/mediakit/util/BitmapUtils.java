/*
 * Decodes image files into Bitmaps, either at full size or downsampled to fit a target, and reads
 * their bounds and EXIF rotation. It also scales and recycles bitmaps. All file decoding goes
 * through decodeFile(String, Options), which opens a file descriptor via FileUtils and wraps any
 * failure in a RuntimeException; the other decoders catch that exception and return null or an
 * empty size.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.IOException;

public class BitmapUtils {
    /**
     * Null or already recycled bitmaps are skipped, and an exception from recycle() is only
     * logged.
     */
    public static void recycleBitmap(Bitmap bitmap){
        if (bitmap != null && !bitmap.isRecycled()) {
            try{
                bitmap.recycle();
            } catch (Exception e){
                LogUtils.debug(e);
            }
        }
    }

    /**
     * A null bitmap counts as not recycled.
     */
    public static boolean isRecycled(Bitmap bitmap){
        return bitmap != null && bitmap.isRecycled();
    }

    /**
     * Only the bounds are decoded, so no pixels are allocated. An empty path or a thrown error
     * leaves (0,0). BitmapFactory reports -1 in outWidth and outHeight when it cannot read the
     * image.
     */
    public static Point getBitmapSize(String pathName){
        Point size = new Point();
        if (TextUtils.isEmpty(pathName)) {
            return size;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeFile(pathName, options);
            size.x = options.outWidth;
            size.y = options.outHeight;
        } catch (Exception e) {
            LogUtils.warn(e);
        }
        return size;
    }

    /**
     * sample goes straight to inSampleSize. Returns null for an empty path or a failed decode.
     */
    public static Bitmap getSampleBitmap(String pathName, int sample) {
        if (TextUtils.isEmpty(pathName)) {
            return null;
        }
        Bitmap result = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            result = decodeFile(pathName, options);
        } catch (Exception e) {
            LogUtils.warn(e);
        }
        return result;
    }

    /**
     * Returns 1 if any size is 0 or less, or if the source already fits (for example 800x600 into
     * 1024x768). When the MathUtil-based step yields m of 0 or less, the larger ratio is rounded
     * up: 4000x3000 into 1000x1000 gives max(4.0, 3.0) = 4.
     */
    public static int getMaxSampleSize(int srcWidth, int srcHeight, int destWidth, int destHeight){
        int sampleSize = 1;
        if(destWidth > 0 && destHeight > 0 && srcWidth > 0 && srcHeight > 0 &&
                (srcWidth > destWidth || srcHeight > destHeight)) {
            int min = MathUtil.minCommonMultiple(srcWidth, srcHeight);
            final int wMultiple = min / srcHeight;
            final int hMultiple = min / srcWidth;
            int mx = Math.min(destWidth / wMultiple, destHeight / hMultiple);
            int m = MathUtil.alignMultiple(mx, 2);
            if (m > 0) {
                sampleSize = (int)Math.ceil((float) srcWidth / (wMultiple * m));
            } else {
                sampleSize = (int)Math.ceil(Math.max((float) srcWidth / destWidth, (float) srcHeight / destHeight));
            }
        }
        return sampleSize;
    }

    /**
     * Unlike scaleBitmap, this applies no check to the target sizes. The scale factors are the
     * target divided by the current size, so 200x100 to 100x100 gives 0.5 and 1.0.
     */
    public static Bitmap sizeBitmap(Bitmap bm, final int newWidth, final int newHeight){
        if (null == bm) {
            return null;
        }
        int height = bm.getHeight();
        int width = bm.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Returns the input unchanged for a null bitmap or a non-positive target. Filtering is off, so
     * pixels are sampled rather than smoothed.
     */
    public static Bitmap scaleBitmap(Bitmap bm, final int newWidth, final int newHeight){
        if(bm == null || newHeight <= 0 || newWidth <= 0){
            return bm;
        }
        int height = bm.getHeight();
        int width = bm.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth *1.0f / width, ((float) newHeight) *1.0f/ height);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * The first pass reads only bounds. The scale then doubles until both sides fit: 4000x3000
     * into 1000x1000 goes 1, 2 (2000x1500), 4 (1000x750), so it uses 4. A dest size of 0 or less
     * decodes at full size, and any failure returns null.
     */
    public static Bitmap decodeFile(String filepath, int destW, int destH) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeFile(filepath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            int scale = 1;
            if (destW > 0 && destH > 0) {
                while (true) {
                    if (height / scale <= destH && width / scale <= destW) {
                        break;
                    }
                    scale *= 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return decodeFile(filepath, options);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Decodes at full resolution, since dest 0x0 skips the sampling loop.
     */
    public static Bitmap decodeFile(String filepath) {
        return decodeFile(filepath, 0, 0);
    }

    /**
     * Only the 90, 180 and 270 EXIF orientations map to degrees. Normal, mirrored and transposed
     * tags, a missing tag or an IOException all give 0.
     */
    public static int getBitmapRotation(String path) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);

            int imageRotation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (imageRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                default:
                    orientation = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * With inJustDecodeBounds set, this returns null and fills only the out fields of options. The
     * descriptor is closed in finally whether or not decoding succeeds.
     */
    public static Bitmap decodeFile(String filepath, BitmapFactory.Options options){
        ParcelFileDescriptor pdf = null;
        Bitmap b = null;
        try {
            pdf = FileUtils.getParcelFileDescriptor(filepath);
            b = BitmapFactory.decodeFileDescriptor(pdf.getFileDescriptor(), null, options);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }finally {
            if (pdf != null){
                try {
                    pdf.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return b;
    }
}
