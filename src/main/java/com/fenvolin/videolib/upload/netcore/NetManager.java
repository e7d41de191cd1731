/*
 * Lazily builds one shared OkHttpClient with 60-second read and write timeouts; it is
 * synchronized, so concurrent first calls still create only one.
 */
package com.fenvolin.videolib.upload.netcore;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class NetManager {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build();
        }
        return client;
    }
}
