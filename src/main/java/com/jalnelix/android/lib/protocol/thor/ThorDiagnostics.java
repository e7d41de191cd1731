/*
 * Runs one Thor call or one plain URL request through a fresh OkHttp client whose event listener
 * records a timestamped log line for each connection phase, then hands that log back. Every entry
 * point first checks the bundled OkHttp version with isSupported. It then builds a new
 * ThorDiagnosticsEventListener and a client around it, runs the call, and appends one closing
 * success or failure line. The synchronous variants return the listener's list directly. The
 * asynchronous variants attach the listener to the callback, whose final completion methods pass
 * the list to onDiagnostics. Overloads without an httpdns flag pass true.
 */
package com.jalnelix.android.lib.protocol.thor;

import com.jalnelix.android.lib.adapter.VDOkHttpDns;
import com.jalnelix.android.lib.client.core.HttpClient;
import com.jalnelix.android.lib.client.core.Request;
import com.jalnelix.android.lib.client.core.Response;
import com.jalnelix.android.lib.client.core.async.Callback;
import com.jalnelix.android.lib.client.okhttp.OkHttpClientFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.internal.Version;

/**
 * Thor诊断
 */
public class ThorDiagnostics {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ThorDiagnostics sInstance;

    public static ThorDiagnostics getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        if (sInstance == null) {
            synchronized (ThorDiagnostics.class) {
                if (sInstance == null) {
                    sInstance = new ThorDiagnostics();
                }
            }
        }
        return sInstance;
    }

    private ThorDiagnostics() {

    }

    /**
     * Builds a new client for each diagnostic run, so a listener never collects events from
     * another call; throws IllegalStateException unless ThorManager is initialized; with httpdns
     * false, OkHttp's default DNS is used.
     */
    private HttpClient diagnosticsThorHttpClient(EventListener eventListener, boolean httpdns) {
        if (!ThorManager.getInstance().isInitialized()) {
            throw new IllegalStateException("you must init first");
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (httpdns) {
            builder.dns(new VDOkHttpDns());
        }
        builder.eventListener(eventListener);
        return new OkHttpClientFactory(builder.build()).getHttpClient();
    }

    /**
     * Parses the OkHttp user agent, for example "okhttp/3.12.1": split on "/" gives the version
     * "3.12.1", split on "." gives major 3 and minor 12, and 3.12 passes the 3.9 threshold while
     * "3.8.0" fails; a version with no minor part or a non-numeric part throws, is caught, and
     * yields false.
     */
    public boolean isSupported() {
        try {
            String userAgent = Version.userAgent();
            if (userAgent == null || userAgent.length() == 0) {
                return false;
            }
            // 拆成名称和版本号
            String userAgentSpilt[] = userAgent.split("/");
            if (userAgentSpilt == null || userAgentSpilt.length != 2) {
                return false;
            }
            String versipn = userAgentSpilt[1];
            if (versipn == null || versipn.length() == 0) {
                return false;
            }
            String versipnSpilt[] = versipn.split("\\.");
            if (versipnSpilt == null || versipnSpilt.length == 0) {
                return false;
            }
            int major = Integer.parseInt(versipnSpilt[0]);
            int minor = Integer.parseInt(versipnSpilt[1]);
            if (major > 3 || (major == 3 && minor >= 9)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * An unsupported version returns a one-line list instead of throwing; only ThorException is
     * caught here, so other runtime exceptions reach the caller and no list is returned.
     */
    public List<String> diagnostics(ThorBuilder thorBuilder, boolean httpdns) {
        if (!isSupported()) {
            List<String> log = new ArrayList<>();
            log.add("current okhttp version is not support");
            return log;
        }
        ThorDiagnosticsEventListener eventListener = new ThorDiagnosticsEventListener();
        HttpClient httpClient = diagnosticsThorHttpClient(eventListener, httpdns);
        try {
            // The listener's OkHttp events fire during this call, so the result line is appended
            // after all connection lines.
            ThorResult<Object> thorResult = thorBuilder.execute(httpClient);
            eventListener.callThorSuccess(thorResult);
        } catch (ThorException e) {
            eventListener.callThorFailure(e);
        }
        // Returns the listener's own list, not a copy.
        return eventListener.getDiagnosticsListResult();
    }

    /**
     * When the version check fails, no listener has been attached yet, so the callback's final
     * onFailure skips onDiagnostics unless this callback already holds a listener from an earlier
     * run.
     */
    public void diagnosticsAsync(final ThorBuilder thorBuilder, final boolean httpdns, final ThorDiagnosticsCallback callback) {
        if (!isSupported()) {
            callback.onFailure(new ThorException(ThorCode.NOT_SUPPORT_ERROR));
            return;
        }
        final ThorDiagnosticsEventListener eventListener = new ThorDiagnosticsEventListener();
        // Must happen before execution; otherwise the callback's completion methods find no
        // listener and never call onDiagnostics.
        callback.setThorDiagnosticsEventListener(eventListener);

        HttpClient httpClient = diagnosticsThorHttpClient(eventListener, httpdns);
        thorBuilder.executeAsync(httpClient, callback);
    }

    public List<String> diagnostics(ThorBuilder thorBuilder) {
        return diagnostics(thorBuilder, true);
    }

    public void diagnosticsAsync(ThorBuilder thorBuilder, ThorDiagnosticsCallback callback) {
        diagnosticsAsync(thorBuilder, true, callback);
    }

    /**
     * Catches any Exception, so request-building or network failures become a "[callFailure]" line
     * rather than propagating.
     */
    public List<String> diagnostics(String url, boolean httpdns) {
        if (!isSupported()) {
            List<String> log = new ArrayList<>();
            log.add("current okhttp version is not support");
            return log;
        }
        ThorDiagnosticsEventListener eventListener = new ThorDiagnosticsEventListener();
        HttpClient httpClient = diagnosticsThorHttpClient(eventListener, httpdns);
        try {
            Request originRequest = new Request(url);
            Response response = httpClient.execute(originRequest);
            // The response is closed before its success line is logged; only its toString text is
            // recorded, not its body.
            response.close();
            eventListener.callSuccess(response);
        } catch (Exception ex) {
            eventListener.callFailure(ex);
        }
        return eventListener.getDiagnosticsListResult();
    }

    public List<String> diagnostics(String url) {
        return diagnostics(url, true);
    }

    public void diagnosticsAsync(final String url, final boolean httpdns, final ThorDiagnosticsCallback callback) {
        if (!isSupported()) {
            callback.onFailure(new ThorException(ThorCode.NOT_SUPPORT_ERROR));
            return;
        }
        final ThorDiagnosticsEventListener eventListener = new ThorDiagnosticsEventListener();
        callback.setThorDiagnosticsEventListener(eventListener);

        HttpClient httpClient = diagnosticsThorHttpClient(eventListener, httpdns);
        Request originRequest = new Request(url);
        // The response is closed on the client's callback thread; the diagnostic callback then
        // runs on the UI thread through ThreadUtils, where its final methods log the outcome and
        // deliver the list.
        httpClient.executeAsync(originRequest, new Callback() {
            @Override
            public void onSuccess(final Response response) {
                response.close();
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response);
                    }
                });
            }

            @Override
            public void onFail(final Throwable throwable) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(throwable);
                    }
                });
            }
        });
    }

    public void diagnosticsAsync(String url, ThorDiagnosticsCallback callback) {
        diagnosticsAsync(url, true, callback);
    }
}
