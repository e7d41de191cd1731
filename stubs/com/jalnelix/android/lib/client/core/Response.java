/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): an
 * HTTP response, a view of OkHttp's response.
 */
package com.jalnelix.android.lib.client.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Response {

    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.code();
    }

    /**
     * One entry per header name (the last value when a name repeats).
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; i < response.headers().size(); i++) {
            headers.put(response.headers().name(i), response.headers().value(i));
        }
        return headers;
    }

    /**
     * The name is matched ignoring case.
     */
    public String getHeader(String name) {
        return response.header(name);
    }

    public ResponseBody getBody() {
        okhttp3.ResponseBody body = response.body();
        return body != null ? new ResponseBody(body) : null;
    }

    public void close() {
        response.close();
    }

    @Override
    public String toString() {
        return "Response{code=" + response.code() + ", url=" + response.request().url() + "}";
    }
}
