package com.jalnelix.android.lib.media.mediakit.core.opengl;

/**
 * How a texture fills its target: stretched to it, whole inside it, or covering it cropped.
 */
public enum ScaleType {
    FIT_XY,
    FIT_CENTER,
    CENTER_CROP
}
