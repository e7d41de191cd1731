/*
 * Decodes an image file path into a Bitmap, choosing the route by where the file lives. On API 29
 * and above, a path outside the app's private directories is mapped to a media content Uri and
 * decoded through the ContentResolver. Private paths, and all paths on older releases, decode
 * straight from the path. A file that cannot be opened yields null rather than an exception.
 */
package com.fenvolin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.qualator.framework.annotation.Export;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * decode bitmap by filePath
 */
@Export
public class BitmapFactoryWrapper {

    public static Bitmap decodeFile(Context context, String filePath) {
        // An empty path or a missing context returns null before any storage checks.
        if (TextUtils.isEmpty(filePath) || context == null) {
            return null;
        }

        //适配Android Q分区存储
        //非公有文件读取需要通过ContentProvider获取
        if (!FilePathUtil.isPrivateFile(context, filePath) && Build.VERSION.SDK_INT >= 29) { //公共目录
            //通过图片路径查询图片列表中对应的uri
            Uri uri = MediaFileCompatUtil.Query.imageContentUri(context, filePath);
            return decodeFileOnQ(context, uri, null, null);
        } else {
            return BitmapFactory.decodeFile(filePath);
        }

    }

    public static Bitmap decodeFile(Context context, String filePath, BitmapFactory.Options opts) {
        if (TextUtils.isEmpty(filePath) || context == null) {
            return null;
        }

        //适配Android Q分区存储
        //非公有文件读取需要通过ContentProvider获取
        if (!FilePathUtil.isPrivateFile(context, filePath) && Build.VERSION.SDK_INT >= 29) { //公共目录
            //通过图片路径查询图片列表中对应的uri
            Uri uri = MediaFileCompatUtil.Query.imageContentUri(context, filePath);
            // A throwaway Rect receives the image padding; opts are filled as usual, so opts with
            // inJustDecodeBounds set return null with only outWidth and outHeight filled in.
            return decodeFileOnQ(context, uri, new Rect(), opts);
        } else {
            return BitmapFactory.decodeFile(filePath, opts);
        }
    }

    private static Bitmap decodeFileOnQ(Context context, Uri uri, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        InputStream in = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // ContentResolver.openFile exists only from API 29, hence the inner check; this
                // route passes outPadding and opts through to the decoder.
                parcelFileDescriptor = context.getContentResolver().openFile(uri, "r", null);
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, outPadding, opts);
            } else {
                in = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (FileNotFoundException e) {
            // A missing file or Uri leaves bitmap null, and that null is returned.
            e.printStackTrace();
        } finally {
            // Both handles are closed here, whichever branch opened them; decoding has finished by
            // then, so closing does not affect the returned bitmap.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
