package com.fenvolin.jalbelor.video;

import android.app.Application;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.vdplayer.VDPlayerInitializer;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.sdkmanager.api.SdkManager;

/**
 * The plug-in's start-up: the host calls init when it loads the plug-in (the manifest names this
 * class in the application meta-data "bundle_init"). The SDKs read their context from SdkManager,
 * the player its settings from the host's config center.
 */
public final class VideoBundleInit {

    private VideoBundleInit() {
    }

    public static void init(Application application) {
        SdkManager.getInstance().setContext(application);
        MediaKit.getInstance().init(application);
        VDPlayerInitializer.init(VDVideoView.Config.createDefault());
    }
}
