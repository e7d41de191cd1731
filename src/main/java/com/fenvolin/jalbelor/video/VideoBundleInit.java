package com.fenvolin.jalbelor.video;

import android.app.Application;

import com.fenvolin.jalbelor.network.ApiExecManager;
import com.fenvolin.jalbelor.video.init.VideoInitSyncCallback;
import com.fenvolin.jalbelor.video.init.VideoUploadFactory;
import com.fenvolin.lib.libxy.XYLibrary;
import com.jalnelix.android.lib.vdplayer.VDPlayerInitializer;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.sdkmanager.api.SdkManager;

/**
 * The plug-in's start-up: the host calls init when it loads the plug-in (the manifest names this
 * class in the application meta-data "bundle_init"). XYLibrary.initialize sets up the media kit. The SDKs read their context from SdkManager,
 * the player its settings from the host's config center.
 */
public final class VideoBundleInit {

    private VideoBundleInit() {
    }

    public static void init(Application application) {
        SdkManager.getInstance().setContext(application);
        XYLibrary.initialize(application);
        // The editing screens upload through the host's upload service, then tell the server
        // what the upload was (media/video.syncVideoInfo) before they report it done.
        XYLibrary.INSTANCE.setFactory(new VideoUploadFactory());
        XYLibrary.INSTANCE.setHandler((params, callback) -> ApiExecManager.getInstance().asyncThorRequest(
                "media", "video.syncVideoInfo", "1.0", params, new VideoInitSyncCallback(callback)));
        VDPlayerInitializer.init(VDVideoView.Config.createDefault());
    }
}
