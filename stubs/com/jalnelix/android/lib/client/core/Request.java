/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): an
 * HTTP request as thor fills it in; HttpClient turns it into an OkHttp call. Cancelling it cancels
 * that call (or, before the call exists, makes HttpClient refuse to start it).
 */
package com.jalnelix.android.lib.client.core;

import com.jalnelix.android.lib.client.core.cancellable.Cancellable;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;

public class Request implements Cancellable {

    private String url;
    private String tag;
    private String method = "GET";
    private int connectTimeout;
    private int readTimeout;
    private RequestBody body;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private volatile boolean canceled;
    private volatile Call call;

    public Request() {
    }

    public Request(String url) {
        this.url = url;
    }

    public CharSequence getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Milliseconds; 0 keeps the client's own timeout.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public RequestBody getBody() {
        return body;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isHttps() {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean cancel() {
        canceled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
        return true;
    }

    void setCall(Call call) {
        this.call = call;
        if (canceled) {
            call.cancel();
        }
    }
}
