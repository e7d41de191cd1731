/*
 * Logs every event of one OkHttp call as a line stamped with the milliseconds since callStart, so
 * the log shows how long DNS, connect, TLS, headers and body each took. printEvent is the only
 * writer to the log list, and the "[callStart]" event clears the list and resets the clock. After
 * the call, the Thor and plain-HTTP outcome methods append a final line against the same clock.
 * Callers read the live list with getDiagnosticsListResult or the concatenated text with
 * getDiagnosticsStringResult.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Thor诊断EventListener，可以看到Dns、SSL、TCP等耗时，然后分析是哪个阶段耗时长，对问题定位会起到帮助。
 */
class ThorDiagnosticsEventListener extends EventListener{

    /**
     * Zero until callStart runs, so any line logged earlier is timed from 0 and shows the raw
     * nanoTime value.
     */
    long callStartNanos;
    List<String> logs = new ArrayList<>();

    /**
     * Stamps each line with the elapsed time at three decimals: a record 5,250,000 ns after
     * callStart becomes "5.250 ms text".
     */
    private void printEvent(String text) {
        long record = System.nanoTime();
        // Only this exact text resets the log, so reusing one listener for a second call discards
        // the first call's lines.
        if (text.equals("[callStart]")) {
            logs.clear();
            callStartNanos = record;
        }
        long elapsedNanos = record - callStartNanos;
        // Each entry ends with a newline, so getDiagnosticsStringResult can concatenate entries
        // without a separator.
        logs.add(String.format("%.3f ms %s\n", elapsedNanos / 1000000d, text));
    }

    private void printCall(String tag, Call call) {
        Request request = call.request();
        printEvent(String.format("%s request tag: %s", tag, request.tag()));
        printEvent(String.format("%s request https: %s", tag, request.isHttps()));
        printEvent(String.format("%s request canceled: %s", tag, call.isCanceled()));
        printEvent(String.format("%s request executed: %s", tag, call.isExecuted()));
        printEvent(String.format("%s request url: %s", tag, request.url()));
        printEvent(String.format("%s request method: %s", tag, request.method()));
        printEvent(String.format("%s request headers: \n%s", tag, request.headers()));
    }

    /**
     * Resolves the host again with InetAddress so the log can compare the client's DNS answer with
     * the system's; this blocking lookup runs inside dnsEnd, and its duration adds to every later
     * timestamp.
     */
    private void printSystemDns(String tag, String domainName) {
        try {
            List<InetAddress> inetAddressList = Arrays.asList(InetAddress.getAllByName(domainName));
            printEvent(String.format("%s system inetAddressList: %s", tag, inetAddressList));
        } catch (Exception ex) {
            printEvent(String.format("%s system inetAddressList exception: %s", tag, ex));
        }
    }

    private void printHandshake(String tag, Handshake handshake) {
        printEvent(String.format("%s handshake tlsVersion: %s", tag, handshake.tlsVersion()));
        printEvent(String.format("%s handshake cipherSuite: %s", tag, handshake.cipherSuite()));
        printEvent(String.format("%s handshake localPrincipal: %s", tag, handshake.localPrincipal()));
        printEvent(String.format("%s handshake localCertificates: %s", tag, handshake.localCertificates()));
        printEvent(String.format("%s handshake peerPrincipal: %s", tag, handshake.peerPrincipal()));
        printEvent(String.format("%s handshake peerCertificates: %s", tag, handshake.peerCertificates()));
    }

    private void printConnection(String tag, Connection connection) {
        printEvent(String.format("%s connection protocol: %s", tag, connection.protocol()));
        printEvent(String.format("%s connection route: %s", tag, connection.route()));
        printEvent(String.format("%s connection socket: %s", tag, connection.socket()));
    }

    /**
     * A request without a body, such as a GET, makes body() null; the exception is swallowed and
     * these lines are left out.
     */
    private void printRequest(String tag, Request request) {
        try {
            printEvent(String.format("%s request contentLength: %s", tag, request.body().contentLength()));
        } catch (Exception ex) {
        }
        try {
            printEvent(String.format("%s request contentType: %s", tag, request.body().contentType()));
        } catch (Exception ex) {
        }
    }

    private void printResponse(String tag, Response response) {
        printEvent(String.format("%s response code: %s", tag, response.code()));
        printEvent(String.format("%s response message: %s", tag, response.message()));
        printEvent(String.format("%s response isRedirect: %s", tag, response.isRedirect()));
        printEvent(String.format("%s response isSuccessful: %s", tag, response.isSuccessful()));
        printEvent(String.format("%s response sentRequestAtMillis: %s", tag, response.sentRequestAtMillis()));
        printEvent(String.format("%s response receivedResponseAtMillis: %s", tag, response.receivedResponseAtMillis()));
        // Round trip measured by OkHttp, for example sent at 1000 and received at 1180 giving 180
        // ms.
        printEvent(String.format("%s response time: %s", tag, response.receivedResponseAtMillis() - response.sentRequestAtMillis()));
        // Body lines are best effort; any exception from reading the body metadata drops that line
        // without logging.
        try {
            printEvent(String.format("%s response contentLength: %s", tag, response.body().contentLength()));
        } catch (Exception ex) {
        }
        try {
            printEvent(String.format("%s response contentType: %s", tag, response.body().contentType()));
        } catch (Exception ex) {
        }
        printEvent(String.format("%s response headers: \n%s", tag, response.headers()));
        printEvent(String.format("%s response cacheControl: %s", tag, response.cacheControl()));
    }

    @Override
    public void callStart(Call call) {
        // Must be the first event so the log is cleared and the clock reset before the system time
        // and call details are written.
        printEvent("[callStart]");
        printEvent(String.format("[callStart] system time: %s", System.currentTimeMillis()));
        printCall("[callStart]", call);
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        printEvent(String.format("[dnsStart] domainName: %s", domainName));
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        printEvent(String.format("[dnsEnd] inetAddressList: %s", inetAddressList));
        printSystemDns("[dnsEnd]", domainName);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        printEvent(String.format("[connectStart] inetSocketAddress: %s", inetSocketAddress));
        printEvent(String.format("[connectStart] proxy: %s", proxy));
    }

    @Override
    public void secureConnectStart(Call call) {
        printEvent("[secureConnectStart]");
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        printEvent("[secureConnectEnd]");
        printHandshake("[secureConnectEnd]", handshake);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        printEvent(String.format("[connectEnd] inetSocketAddress: %s", inetSocketAddress));
        printEvent(String.format("[connectEnd] proxy: %s", proxy));
        printEvent(String.format("[connectEnd] protocol: %s", protocol));
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        printEvent(String.format("[connectFailed] inetSocketAddress: %s", inetSocketAddress));
        printEvent(String.format("[connectFailed] proxy: %s", proxy));
        printEvent(String.format("[connectFailed] protocol: %s", protocol));
        printEvent(String.format("[connectFailed] exception: %s", ioe));
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        printConnection("[connectionAcquired]", connection);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        printConnection("[connectionReleased]", connection);
    }

    @Override
    public void requestHeadersStart(Call call) {
        printEvent("[requestHeadersStart]");
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        printRequest("[requestHeadersEnd]", request);
    }

    @Override
    public void requestBodyStart(Call call) {
        printEvent("[requestBodyStart]");
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        printEvent(String.format("[requestBodyEnd] byteCount: %s", byteCount));
    }

    @Override
    public void responseHeadersStart(Call call) {
        printEvent("[responseHeadersStart]");
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        printResponse("[responseHeadersEnd]", response);
    }

    @Override
    public void responseBodyStart(Call call) {
        printEvent("[responseBodyStart]");
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        printEvent(String.format("[responseBodyEnd] byteCount: %s", byteCount));
    }

    @Override
    public void callEnd(Call call) {
        printCall("[callEnd]", call);
        printEvent(String.format("[callEnd] system time: %s", System.currentTimeMillis()));
        // The closing marker's elapsed time is the total duration of the call.
        printEvent("[callEnd]");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // Unlike callEnd, a failed call gets no closing marker; the exception line is the last
        // OkHttp entry.
        printCall("[callFailed]", call);
        printEvent(String.format("[callFailed] exception: %s", ioe));
    }

    /**
     * This and the three outcome methods below are called by ThorDiagnostics and
     * ThorDiagnosticsCallback after execution, so their lines follow the OkHttp events and are
     * timed from the same callStart.
     */
    public <T> void callThorSuccess(ThorResult<T> thorResult) {
        printEvent(String.format("[callThorSuccess] thorResult: %s", thorResult));
    }

    public void callThorFailure(ThorException thorException) {
        printEvent(String.format("[callThorFailure] thorException: %s", thorException));
    }

    public <T> void callSuccess(com.jalnelix.android.lib.client.core.Response response) {
        printEvent(String.format("[callSuccess] response: %s", response));
    }

    public void callFailure(Throwable throwable) {
        printEvent(String.format("[callFailure] exception: %s", throwable));
    }

    /**
     * Returns the live list, so any event that arrives later still changes what the caller holds.
     */
    public List<String> getDiagnosticsListResult() {
        return logs;
    }

    public String getDiagnosticsStringResult() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String string : logs) {
            stringBuilder.append(string);
        }
        return stringBuilder.toString();
    }
}
