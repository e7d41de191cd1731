package com.jalnelix.android.lib.protocol.thor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Description: debug log of each call (request line and headers, reply status and time) through
 * the adaptee logger. Added only when the configuration is in debug mode.
 */
final class ThorHttpLogInterceptor implements Interceptor {

    private static final String TAG = "thor-http";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        log(String.format("--> %s %s\n%s", request.method(), request.url(), request.headers()));
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log(String.format("<-- HTTP FAILED %s: %s", request.url(), e));
            throw e;
        }
        long tookMs = (System.nanoTime() - start) / 1000000L;
        log(String.format("<-- %s %s (%sms)\n%s", response.code(), request.url(), tookMs, response.headers()));
        return response;
    }

    private static void log(String message) {
        ThorManager.getInstance().getAdapteeManager().log(TAG, message);
    }
}
