package com.jalnelix.android.lib.media.mediakit.v2.data;

/**
 * Scale modes are plain ints, stored by VideoFrame, and WDVideoFrame defaults to FIT_CENTER.
 */
public interface ScaleType {
    // freedom
    int FIX_XY = 3;
    // Scale the image uniformly (maintain the aspect ratio) until
    // a dimension(width or height) of the image meets(equals to) the view`s.
    int FIT_CENTER = 1;
    // Scale the image uniformly (maintain the aspect ratio) so
    // both dimensions(width and height) of the image will be equal to or larger than
    // the corresponding dimension of the view(minus padding).
    int CROP_CENTER = 2;
}
