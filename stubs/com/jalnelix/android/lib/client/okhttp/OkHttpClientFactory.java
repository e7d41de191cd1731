/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.okhttp, not served):
 * wraps an OkHttpClient built by the caller into the layer's HttpClient.
 */
package com.jalnelix.android.lib.client.okhttp;

import com.jalnelix.android.lib.client.core.HttpClient;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory {

    private final HttpClient httpClient;

    public OkHttpClientFactory(OkHttpClient client) {
        httpClient = new HttpClient(client);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
