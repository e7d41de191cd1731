/*
 * Names rotation steps and converts them to degrees; ROTATION_TYPE_0 and ROTATION_TYPE_360 both
 * miss every case and return 0.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

public enum RotationType {

    ROTATION_TYPE_0,
    ROTATION_TYPE_90,
    ROTATION_TYPE_180,
    ROTATION_TYPE_270,
    ROTATION_TYPE_360;

    public int getRotation() {
        int rotation = 0;
        switch (this) {
            case ROTATION_TYPE_90:
                rotation = 90;
                break;
            case ROTATION_TYPE_180:
                rotation = 180;
                break;
            case ROTATION_TYPE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }
}
