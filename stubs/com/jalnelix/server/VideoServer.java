/*
 * Stand-in for the maker's server (not to be had): starts the thor wire part (ThorServer) on
 * 127.0.0.1 at a free port with fresh keys, and installs its parts (VideoLibrary, LinkAnalyzer,
 * VideoUploadRoutes).
 * Whatever needs the server starts it (the host's start, HostServices; tests) and points thor's
 * configuration at address() with the same keys.
 */
package com.jalnelix.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;

public final class VideoServer {

    /** The server's settings. */
    public static final class Settings {
        /** Time an upload stays in review. */
        public long reviewDelayMs = 3000;
        /** Space of a user, and of a VIP user. */
        public int maxNums = 20;
        public int vipMaxNums = 100;
        /** Most videos deleted in one batch. */
        public int batchLimit = 20;
        /** The users with VIP status (uids). */
        public Set<String> vipUsers = Collections.emptySet();
    }

    private final ThorServer server;
    private final String appKey;
    private final String appSecret;
    private final String encryptKey;

    private VideoServer(Settings settings) throws IOException {
        appKey = "local-" + randomHex(8);
        appSecret = randomHex(16);
        encryptKey = randomHex(16);
        server = new ThorServer(appKey, appSecret, encryptKey);
        new VideoLibrary(server, settings).install();
        new LinkAnalyzer().install(server);
        new VideoUploadRoutes(server).install();
    }

    public static VideoServer start(Settings settings) throws IOException {
        return new VideoServer(settings);
    }

    public String address() {
        return server.address();
    }

    public String appKey() {
        return appKey;
    }

    public String appSecret() {
        return appSecret;
    }

    /** Lower-case hex, as thor's configuration takes it. */
    public String encryptKey() {
        return encryptKey;
    }

    public void stop() {
        server.stop();
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
