/*
 * Stand-in for the host app's part at start (not in the repo): starts the stand-in of the maker's
 * server (VideoServer, 127.0.0.1 at a free port), initialises the project's thor client
 * (ThorManager) with a configuration whose host setting is the server's address and whose keys
 * are the server's, and hands out the upload service (Framework.service("fileUpload_service")).
 * Until the host's start command exists, tests call start/stop.
 */
package com.qualator.framework;

import android.content.Context;

import com.fenvolin.jalbelor.network.ThorFileUploadService;
import com.jalnelix.android.lib.protocol.thor.ThorConfiguration;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.server.VideoServer;

import java.io.IOException;

public final class HostServices {

    public static final String FILE_UPLOAD_SERVICE = "fileUpload_service";

    private static VideoServer server;

    private HostServices() {
    }

    /**
     * Starts the server once per process, and initialises thor with it (thor takes its first
     * configuration only). Gives the server.
     */
    public static synchronized VideoServer start(Context context, VideoServer.Settings settings) throws IOException {
        if (server == null) {
            server = VideoServer.start(settings);
        }
        Framework.attach(context);
        ThorManager.getInstance().init(Framework.appContext(), ThorConfiguration.newBuilder()
                .host(server.address())
                .appKey(server.appKey()).appSecret(server.appSecret()).encryptKey(server.encryptKey())
                .build());
        Framework.register(FILE_UPLOAD_SERVICE, new ThorFileUploadService());
        return server;
    }

    public static VideoServer start(Context context) throws IOException {
        return start(context, new VideoServer.Settings());
    }

    /** Stops the server; its data goes with it. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
