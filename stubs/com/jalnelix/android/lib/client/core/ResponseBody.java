/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): the
 * body of a Response, read through OkHttp's body.
 */
package com.jalnelix.android.lib.client.core;

import java.io.IOException;

public final class ResponseBody {

    private final okhttp3.ResponseBody body;

    ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public byte[] bytes() throws IOException {
        return body.bytes();
    }

    public long contentLength() {
        return body.contentLength();
    }
}
