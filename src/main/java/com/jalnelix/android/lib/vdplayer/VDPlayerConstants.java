/*
 * Holds the SDK name string as a compile-time constant.
 */
package com.jalnelix.android.lib.vdplayer;

public class VDPlayerConstants {
    public static final String SDK_NAME = "VDPlayer";
}
