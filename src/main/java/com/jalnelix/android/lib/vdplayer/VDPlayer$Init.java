/*
 * Static entry point that forwards the given config to VDPlayerInitializer.init.
 */
package com.jalnelix.android.lib.vdplayer;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

public class VDPlayer$Init {
    public static void initSDK(VDVideoView.Config config) {
        VDPlayerInitializer.init(config);
    }
}
