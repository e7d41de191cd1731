/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): the
 * client thor sends its requests through. Every call is handed on to OkHttp (3.14.9): a Request
 * becomes an OkHttp call on the wrapped OkHttpClient (per-request timeouts applied), runnables run
 * on that client's dispatcher threads, and cancel(tag)/cancelAll() cancel the requests in flight.
 */
package com.jalnelix.android.lib.client.core;

import com.jalnelix.android.lib.client.core.async.Callback;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class HttpClient {

    private final OkHttpClient client;
    private final InterceptorManager interceptorManager = new InterceptorManager();
    private final Set<Request> inFlight = ConcurrentHashMap.newKeySet();

    public HttpClient(OkHttpClient client) {
        this.client = client;
    }

    public InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }

    public RequestBody createRequestBody(Form form) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> field : form.fields.entrySet()) {
            builder.add(field.getKey(), field.getValue() != null ? field.getValue() : "");
        }
        return builder.build();
    }

    private Call newCall(Request request) throws IOException {
        if (request.isCanceled()) {
            throw new IOException("Canceled");
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .url(request.getUrl().toString())
                .method(request.getMethod(), request.getBody())
                .tag(request.getTag());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        OkHttpClient callClient = client;
        if (request.getConnectTimeout() > 0 || request.getReadTimeout() > 0) {
            OkHttpClient.Builder clientBuilder = client.newBuilder();
            if (request.getConnectTimeout() > 0) {
                clientBuilder.connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS);
            }
            if (request.getReadTimeout() > 0) {
                clientBuilder.readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS);
            }
            callClient = clientBuilder.build();
        }
        Call call = callClient.newCall(builder.build());
        request.setCall(call);
        return call;
    }

    public Response execute(Request request) throws IOException {
        inFlight.add(request);
        try {
            return new Response(newCall(request).execute());
        } finally {
            inFlight.remove(request);
        }
    }

    public void executeAsync(final Request request, final Callback callback) {
        inFlight.add(request);
        Call call;
        try {
            call = newCall(request);
        } catch (IOException e) {
            inFlight.remove(request);
            callback.onFail(e);
            return;
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                inFlight.remove(request);
                callback.onFail(e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                inFlight.remove(request);
                callback.onSuccess(new Response(response));
            }
        });
    }

    /**
     * Runs the work on the OkHttp dispatcher's threads.
     */
    public void execute(Runnable runnable) {
        client.dispatcher().executorService().execute(runnable);
    }

    public void cancel(String tag) {
        for (Request request : inFlight) {
            if (tag != null && tag.equals(request.getTag())) {
                request.cancel();
            }
        }
    }

    public void cancelAll() {
        for (Request request : inFlight) {
            request.cancel();
        }
    }

    public void destroy() {
        cancelAll();
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
