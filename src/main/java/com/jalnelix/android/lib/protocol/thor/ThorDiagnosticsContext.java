/*
 * Read-only view of one finished request, handed to ThorDiagnosticsHandler. It carries the URL,
 * headers, request and context (each also as JSON text), the response headers and body, the parsed
 * result or the exception, and monitor parameters and extensions.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.util.Map;

/**
 * Description: what one request sent and got back, and its timing.
 */
public interface ThorDiagnosticsContext {

    String getUrl();

    String getTag();

    String getTraceId();

    long getTcpTime();

    long getTotalTime();

    Map<String, String> getRequestHeaders();

    String getRequestHeader(String key);

    Object getRequest();

    String getRequestJSONString();

    Map<String, Object> getContext();

    String getContextJSONString();

    String getTimestamp();

    Map<String, String> getResponseHeaders();

    String getResponseHeader(String key);

    String getResponseBody();

    <T> ThorResult<T> getThorResult();

    ThorException getThorException();

    Map<String, String> getMonitorParams();

    Map<String, Object> getExtension();
}
