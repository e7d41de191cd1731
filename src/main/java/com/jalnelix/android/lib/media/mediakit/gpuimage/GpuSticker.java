/*
 * Holds one sticker's image, as files or a bitmap, together with its offsets, scale, rotation,
 * layer index and bounds, and carries it through a Parcel. The bitmap itself is not parcelled:
 * writeToParcel saves it as a PNG file and writes the file's path. The parcel constructor reads
 * the fields back in the same order and decodes that file. bounds maps stored sizes into a
 * caller's coordinate space, either directly or relative to a source size.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GpuSticker implements Parcelable {
    private List<File> files;
    private Bitmap bitmap;
    /**
     * Both offsets start at a sentinel that hasPosition reads as "no position set".
     */
    private float offsetX = 2.1474836E09F;
    private float offsetY = 2.1474836E09F;

    private float scale = 1;
    private float rotation = 0;
    private int layerIndex;
    /**
     * A Boolean that may be null; writeValue and readValue carry the null through the parcel.
     */
    private Boolean enabled;
    private int frameGifSpeed = 600;
    /**
     * Starts as an empty Rect, which is in normalized mode with zero sizes.
     */
    private volatile Rect bounds = new Rect();

    private boolean mix = false;
    private String savedPath = null;
    /**
     * Directory for the PNG written by writeToParcel; the directory itself is not parcelled.
     */
    private String cacheDir = null;

    /**
     * Returns the live Rect rather than a copy, so changes made through it affect this sticker.
     */
    public Rect getBounds() {
        return bounds;
    }

    /**
     * True only when both offsets differ from the sentinel; setting just one still reports no
     * position.
     */
    public boolean hasPosition() {
        return offsetX != 2.1474836E09F && offsetY != 2.1474836E09F;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getRotation() {
        return rotation;
    }

    public synchronized int getFrameGifSpeed() {
        return frameGifSpeed;
    }

    /**
     * Delegates to bounds, so the result depends on its mode (see Rect.mapCenterX).
     */
    public float mapX(float x) {
        return bounds.mapCenterX(x);
    }

    /**
     * Equality covers only layerIndex, files and bitmap. Offsets, scale, rotation, bounds and
     * mix state are ignored, and hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GpuSticker gpuSticker = (GpuSticker) o;
        return layerIndex == gpuSticker.layerIndex
                && Objects.equals(files, gpuSticker.files) && Objects.equals(bitmap, gpuSticker.bitmap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(files, bitmap, layerIndex);
    }

    public static final Creator<GpuSticker> CREATOR = new Creator<GpuSticker>() {
        @Override
        public GpuSticker createFromParcel(Parcel in) {
            return new GpuSticker(in);
        }

        @Override
        public GpuSticker[] newArray(int size) {
            return new GpuSticker[size];
        }
    };

    public boolean isMix() {
        return mix;
    }

    /**
     * Stores a width, height and horizontal center either as final values or relative to a source
     * size, and maps them into a target size.
     */
    public static class Rect implements Parcelable {
        public static final Creator<Rect> CREATOR = new Creator<Rect>() {
            @Override
            public Rect createFromParcel(Parcel source) {
                return new Rect(source);
            }

            @Override
            public Rect[] newArray(int size) {
                return new Rect[size];
            }
        };
        private float width;
        private float height;
        private float centerX;

        private float sourceWidth;
        private float sourceHeight;
        /**
         * When true, the map methods return the stored values and ignore their argument.
         */
        private boolean normalized = true;

        public Rect() {
        }

        /**
         * Reads the fields in the exact order writeToParcel writes them, so the two must change
         * together.
         */
        protected Rect(Parcel in) {
            width = in.readFloat();
            height = in.readFloat();
            centerX = in.readFloat();
            sourceWidth = in.readFloat();
            sourceHeight = in.readFloat();
            normalized = in.readByte() != 0;
        }

        /**
         * In source-relative mode the result is target × width / sourceWidth. For example, a width
         * of 100 over a source width of 200 maps to 540 for a target of 1080. With a zero source
         * width, float division gives infinity or NaN.
         */
        public synchronized float mapWidth(float x) {
            if (normalized) {
                return width;
            }
            return x * width / sourceWidth;
        }

        public synchronized float mapHeight(float y) {
            if (normalized) {
                return height;
            }
            return y * height / sourceHeight;
        }

        /**
         * Uses the same scaling on the center: centerX 50 over a source width of 200 gives 270 for
         * a target of 1080.
         */
        public synchronized float mapCenterX(float x) {
            if (normalized) {
                return centerX;
            }
            return x * centerX / sourceWidth;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(width);
            dest.writeFloat(height);
            dest.writeFloat(centerX);
            dest.writeFloat(sourceWidth);
            dest.writeFloat(sourceHeight);
            dest.writeByte((byte) (normalized ? 1 : 0));
        }
    }

    public GpuSticker() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel: layer index, files, offsets, scale, rotation,
     * enabled, bitmap path, frame speed, bounds, mix flag. readBitmap fills both savedPath and the
     * decoded bitmap.
     */
    protected GpuSticker(Parcel in) {
        layerIndex = in.readInt();
        files = new ArrayList<>();
        in.readList(files, File.class.getClassLoader());
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        scale = in.readFloat();
        rotation = in.readFloat();
        enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        readBitmap(in);
        frameGifSpeed = in.readInt();
        bounds = in.readParcelable(Rect.class.getClassLoader());
        mix = in.readByte() != 0;
    }

    /**
     * Writes a full-quality PNG. A null or recycled bitmap writes nothing, a path that cannot be
     * opened is only logged, and the stream is closed in finally.
     */
    private void saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        BufferedOutputStream bos = null;
        try {
            try {
                bos = new BufferedOutputStream(new FileOutputStream(path));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ignored) {

            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layerIndex);
        dest.writeList(files);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeFloat(scale);
        dest.writeFloat(rotation);
        dest.writeValue(enabled);

        // With a cache directory, each write picks a new timestamped file name. Without one, the
        // earlier savedPath, possibly null, is used again.
        if (!TextUtils.isEmpty(cacheDir)) {
            savedPath = cacheDir + File.separator + System.currentTimeMillis() + "_GpuSticker" + ".png";
        }
        saveBitmap(savedPath, bitmap);
        // Only the path enters the parcel; the receiving side decodes the image from this file.
        dest.writeString(savedPath);
        dest.writeInt(frameGifSpeed);
        dest.writeParcelable(bounds, flags);
        dest.writeByte((byte) (mix ? 1 : 0));
    }

    /**
     * The path is read straight from the parcel, and the bitmap is decoded right away.
     * bitmap stays unset when the file is missing or is not a regular file.
     */
    private void readBitmap(Parcel in) {
        try {
            savedPath = in.readString();
            File mFile = new File(savedPath);
            //若该文件存在
            if (mFile.exists() && mFile.isFile()) {
                bitmap = BitmapFactory.decodeFile(savedPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
