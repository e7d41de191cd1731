/*
 * Checks whether a camera preview size, given as a legacy Camera.Size or an android.util.Size,
 * fits a target shape. Every check also needs a height in 405..1687 and a width in 720..3000, both
 * inclusive. The same-ratio checks need the width/height float ratio to match exactly. The
 * big-ratio checks need a strictly wider ratio and both sides at least as large as the target.
 */
package com.jalnelix.android.lib.media.mediakit.camera.utils;

import android.hardware.Camera;
import android.util.Size;

/**
 * 尺寸相关参数
 *
 */
public class SizeUtil
{
    /**
     * 尺寸比例要一样，且高度位于[405,1687]，宽度位于[720,3000]
     */
    public static boolean checkSizeSameRatioEnough(Camera.Size size, int width, int height)
    {
        // Both ratios come from correctly rounded float division, so a 1920x1080 size and a
        // 1280x720 target give the same float and compare equal.
        float targetRatio = (float) width / height;
        float sizeRatio = (float) size.width / size.height;
        return (targetRatio == sizeRatio && size.height <= 1687 && size.height >= 405 && size.width <= 3000 && size.width >= 720);
    }

    /**
     * 尺寸比例要一样，且高度位于[405,1687]，宽度位于[720,3000]
     */
    public static boolean checkSizeSameRatioEnough(Camera.Size size, float ratio)
    {
        float sizeRatio = (float) size.width / size.height;
        return (ratio == sizeRatio && size.height <= 1687 && size.height >= 405 && size.width <= 3000 && size.width >= 720);
    }

    public static boolean checkSizeBigRatioEnough(Camera.Size size, int width, int height)
    {
        float targetRatio = (float) width / height;
        float sizeRatio = (float) size.width / size.height;
        // Example: against a 1280x720 target, 2400x1080 passes because 2.22 > 1.78, both sides are
        // large enough and both are in range. 1920x1080 fails because its ratio is equal, not
        // greater.
        return (sizeRatio > targetRatio && size.width >= width && size.height >= height && size.height <= 1687 && size.height >= 405 && size.width <= 3000 && size.width >= 720);
    }

    /**
     * 尺寸比例要一样，且高度位于[405,1687]，宽度位于[720,3000]
     */
    public static boolean checkSizeSameRatioEnough(Size size, int width, int height)
    {
        float targetRatio = (float) width / height;
        float sizeRatio = (float) size.getWidth() / size.getHeight();
        return (targetRatio == sizeRatio && size.getHeight() <= 1687 && size.getHeight() >= 405 && size.getWidth() <= 3000 && size.getWidth() >= 720);
    }

    /**
     * 尺寸比例要一样，且高度位于[405,1687]，宽度位于[720,3000]
     */
    public static boolean checkSizeSameRatioEnough(Size size, float ratio)
    {
        float sizeRatio = (float) size.getWidth() / size.getHeight();
        return (ratio == sizeRatio && size.getHeight() <= 1687 && size.getHeight() >= 405 && size.getWidth() <= 3000 && size.getWidth() >= 720);
    }

    public static boolean checkSizeBigRatioEnough(Size size, int width, int height)
    {
        float targetRatio = (float) width / height;
        float sizeRatio = (float) size.getWidth() / size.getHeight();
        return (sizeRatio > targetRatio && size.getWidth() >= width && size.getHeight() >= height && size.getHeight() <= 1687 && size.getHeight() >= 405 && size.getWidth() <= 3000 && size.getWidth() >= 720);
    }
}
