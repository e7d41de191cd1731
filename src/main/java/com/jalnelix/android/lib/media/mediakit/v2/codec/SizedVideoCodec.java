/*
 * Adds frame size limits and dimension alignment to BaseCodec for video codecs. onPrepared reads
 * the supported width and height ranges and alignments from the codec's video capabilities. Until
 * then, and again after onReleased, the limits are -1 (unknown) and the alignments are 16.
 * Subclasses use alignWidth, alignHeight and isSizeSupported when building a format.
 * onOutputFormatChanged logs a warning when the codec's cropped output size differs from the
 * input's.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

public abstract class SizedVideoCodec extends BaseCodec implements SizedCodec {

    private int minWidth = -1;
    private int minHeight = -1;
    private int maxWidth = -1;
    private int maxHeight = -1;
    private int widthAlignment = 16;
    private int heightAlignment = 16;
    private int outputWidth;
    private int outputHeight;

    public SizedVideoCodec(int direction, int mediaType) {
        super(direction, mediaType);
    }


    @Override
    protected void onPrepared() {

        // Video capabilities and their ranges exist only from API 21, so older versions keep the
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = getCapabilities().getVideoCapabilities();
            Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
            Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
            if (supportedWidths != null && supportedHeights != null) {
                minWidth = supportedWidths.getLower();
                minHeight = supportedHeights.getLower();
                maxWidth = supportedWidths.getUpper();
                maxHeight = supportedHeights.getUpper();
            }
            widthAlignment = videoCapabilities.getWidthAlignment();
            heightAlignment = videoCapabilities.getHeightAlignment();
        }

    }

    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
        super.onOutputFormatChanged(format);
        int inputWidth = MediaFormatUtils.getCropWidth(getInputFormat());
        int inputHeight = MediaFormatUtils.getCropHeight(getInputFormat());
        outputWidth = MediaFormatUtils.getCropWidth(format);
        outputHeight = MediaFormatUtils.getCropHeight(format);
        if(inputWidth!=outputWidth || inputHeight!=outputHeight){
            LogUtils.warn(describe()+" size is not same width[output="+outputWidth+",input="+inputWidth+
                    "],height:[output="+outputHeight+",input="+inputHeight+"]");
        }
    }

    /**
     * Restores the unknown defaults so a later prepare starts without stale limits.
     */
    @Override
    protected void onReleased() {
        super.onReleased();
        minWidth = -1;
        minHeight = -1;
        maxWidth = -1;
        maxHeight = -1;
        widthAlignment = 16;
        heightAlignment = 16;
        outputWidth = 0;
        outputHeight = 0;
    }

    public int getWidthAlignment() {
        return widthAlignment;
    }

    public int getHeightAlignment() {
        return heightAlignment;
    }


    /**
     * Compares pixel areas, not single dimensions, and allows up to 1.5 times the maximum area.
     * For example, limits of 1920x1088 give a ceiling of 3,133,440 pixels, so 3840x2160
     * (8,294,400) fails. Any unknown limit lets every size pass.
     */
    public boolean isSizeSupported(int videoWidth, int videoHeight) {
        if (minWidth > 0 && minHeight > 0 && maxWidth > 0 && maxHeight > 0) {
            int size = videoWidth * videoHeight;
            if (size < minWidth * minHeight) {
                return false;
            }
            double maxSize = (maxWidth * maxHeight) * 1.5;
            if (size > maxSize) {
                return false;
            }
            return true;
        }
        return true;
    }

    public int alignHeight(int videoHeight) {
        int heightAlignment = getHeightAlignment();
        // Rounds up to the next multiple of the alignment; for example, 1080 with alignment 16
        // becomes 68 * 16 = 1088, and exact multiples stay unchanged.
        return (int) Math.ceil(videoHeight / (double) heightAlignment) * heightAlignment;
    }

    public int alignWidth(int videoWidth) {
        int widthAlignment = getWidthAlignment();
        return (int) Math.ceil(videoWidth / (double) widthAlignment) * widthAlignment;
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
    public String describe() {
        // Limits are appended only after onPrepared has stored a positive minimum width.
        if (minWidth > 0) {
            return super.describe() + "[minWidth=" + minWidth +
                    ", minHeight=" + minHeight +
                    ", maxWidth=" + maxWidth +
                    ", maxHeight=" + maxHeight +
                    ", widthAlignment=" + widthAlignment +
                    ", heightAlignment=" + heightAlignment + ']';
        }else{
            return super.describe();
        }
    }
}
