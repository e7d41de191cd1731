/*
 * Adds video size limits, alignment and output dimensions to the synchronous codec base. After the
 * codec starts, onCodecPrepare reads the supported width and height ranges and the alignments from
 * the codec capabilities on API 21 and up. Until then the limits are -1 and the alignments are 16.
 * When the output format changes, the output width and height are stored and a warning is logged
 * if they differ from the input. isSizeSupported and the align helpers use these values, and
 * release restores the defaults.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

/**
 * 功能描述：{@link android.media.MediaCodec}{@link VideoCodec}的实现
 */
public abstract class SyncVideoCodec extends SyncMediaCodec implements VideoCodec {
    /**
     * A value of -1 means the limits are unknown; isSizeSupported then accepts any size.
     */
    private int minWidth = -1;
    private int minHeight = -1;
    private int maxWidth = -1;
    private int maxHeight = -1;

    /**
     * Stays 16 unless the codec reports its own alignment, and release puts it back to 16.
     */
    private int widthAlignment = 16;
    private int heightAlignment = 16;
    /**
     * Output frame size from the last format change; 0 before one happens and after release.
     */
    private int width;
    private int height;

    public SyncVideoCodec(int codecType, int trackType) {
        super(codecType, trackType);
    }


    @Override
    protected void onCodecPrepare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getCodecCapabilities is filled in by prepare before this hook runs, so it is not
            // null here.
            MediaCodecInfo.VideoCapabilities videoCapabilities = getCodecCapabilities().getVideoCapabilities();

            Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
            Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
            // If either range is missing, all four limits keep their -1 "unknown" values.
            if (supportedWidths != null && supportedHeights != null) {
                minWidth = supportedWidths.getLower();
                minHeight = supportedHeights.getLower();

                maxWidth = supportedWidths.getUpper();
                maxHeight = supportedHeights.getUpper();
            }
            this.widthAlignment = videoCapabilities.getWidthAlignment();
            this.heightAlignment = videoCapabilities.getHeightAlignment();
        }
    }

    @Override
    protected void onOutputFormatChange(MediaFormat outputFormat) {
        super.onOutputFormatChange(outputFormat);
        // The input size is read only to compare; the values that getWidth and getHeight report
        // come from the output format.
        int width = MediaFormatUtils.getWidth(getInputFormat());
        int height = MediaFormatUtils.getHeight(getInputFormat());
        this.width = MediaFormatUtils.getWidth(outputFormat);
        this.height = MediaFormatUtils.getHeight(outputFormat);
        if (width != this.width || height != this.height) {
            LogUtils.warn(SyncVideoCodec.this.getName() + " size is not same width[output=" + this.width + ",input=" + width + "],height:[output=" + this.height + ",input=" + height + "]");
        }
    }

    @Override
    protected void onCodecRelease() {
        super.onCodecRelease();
        minWidth = -1;
        minHeight = -1;
        maxWidth = -1;
        maxHeight = -1;
        widthAlignment = 16;
        heightAlignment = 16;
        width = height = 0;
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
    public int getWidthAlignment() {
        return widthAlignment;
    }

    @Override
    public int getHeightAlignment() {
        return heightAlignment;
    }

    @Override
    public boolean isSizeSupported(int width, int height) {
        // Any limit that is unknown or not positive makes every size acceptable.
        if (this.minWidth <= 0 || this.minHeight <= 0 || this.maxWidth <= 0 || this.maxHeight <= 0) {
            // 异常时默认返回true
            return true;
        }
        // Compares pixel areas, not each side. For example, with a minimum of 64x64 (4096) and a
        // maximum of 1920x1088, sizes up to 1920*1088*1.5 = 3133440 pass; 1920x1080 (2073600)
        // passes and 4096x4096 is rejected.
        int supportedSize = this.minWidth * this.minHeight;
        int size = width * height;
        if (size < supportedSize) {
            return false;
        }
        return size <= this.maxWidth * this.maxHeight * 1.5;
    }

    @Override
    public int getAlignHeight(int height) {
        int heightAlignment = getHeightAlignment();
        // Rounds up to the next multiple; for example, 1080 with alignment 16 gives ceil(67.5) =
        // 68, so 68*16 = 1088, while 1072 stays 1072.
        return (int) Math.ceil(height / (double) heightAlignment) * heightAlignment;
    }

    @Override
    public int getAlignWidth(int width) {
        int widthAlignment = getWidthAlignment();
        return (int) Math.ceil(width / (double) widthAlignment) * widthAlignment;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMinWidth() {
        return minWidth;
    }

    @Override
    public String toString() {
        return "SyncVideoCodec{" +
                "minWidth=" + minWidth +
                ", minHeight=" + minHeight +
                ", maxWidth=" + maxWidth +
                ", maxHeight=" + maxHeight +
                ", widthAlignment=" + widthAlignment +
                ", heightAlignment=" + heightAlignment +
                '}';
    }

    @Override
    public String getName() {
        // minWidth is positive only after the capabilities have been read, so the limits are shown
        // only once they are known.
        if (minWidth > 0) {
            return super.getName() +
                    "[" +
                    "minWidth=" + minWidth +
                    ", minHeight=" + minHeight +
                    ", maxWidth=" + maxWidth +
                    ", maxHeight=" + maxHeight +
                    ", widthAlignment=" + widthAlignment +
                    ", heightAlignment=" + heightAlignment +
                    "]";
        }
        return super.getName();
    }
}
