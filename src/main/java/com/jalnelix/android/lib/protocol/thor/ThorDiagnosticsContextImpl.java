/*
 * Holds the diagnostic data for one Thor call: setters visible only inside the package fill it,
 * and the public ThorDiagnosticsContext getters read it. Most getters return the stored value or
 * reference unchanged. The trace id and server time come from response headers, and the total time
 * is the difference between two tracking timestamps. The header maps are null until set, and the
 * header lookups then return null.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.util.Map;

/**
 * Thor诊断数据实现
 */
class ThorDiagnosticsContextImpl implements ThorDiagnosticsContext {

    private String url;
    private String tag;
    private long startTrack;
    private long endTrack;
    private Map<String, String> requestHeaders;
    private Object request;
    private String requestJSON;
    private Map<String, Object> context;
    private String contextJSON;
    private String timestamp;
    private Map<String, String> responseHeaders;
    private String responseBody;
    private ThorResult thorResult;
    private ThorException thorException;
    private Map<String, String> monitorParams;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getTraceId() {
        return getResponseHeader("x-trace-id");
    }

    /**
     * Subtracts the server's "x-request-time" header from its "x-response-time" header, for
     * example 1480 and 1500 giving 20; a missing or empty header returns 0, and a value that
     * Long.parseLong rejects prints a stack trace and returns 0.
     */
    @Override
    public long getTcpTime() {
        // 服务器的接收时间
        String xRequestTime = getResponseHeader("x-request-time");
        // 服务器的响应时间
        String xResponseTime = getResponseHeader("x-response-time");
        if (xRequestTime != null && xRequestTime.length() > 0 && xResponseTime != null && xResponseTime.length() > 0) {
            try{
                return Long.parseLong(xResponseTime) - Long.parseLong(xRequestTime);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Both marks come from System.currentTimeMillis, for example 1000 and 1250 giving 250 ms; if
     * trackEnd has not run, endTrack is 0 and the result is negative.
     */
    @Override
    public long getTotalTime() {
        return endTrack - startTrack;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public String getRequestHeader(String key) {
        if (requestHeaders != null) {
            return requestHeaders.get(key);
        }
        return null;
    }

    @Override
    public Object getRequest() {
        return request;
    }

    @Override
    public String getRequestJSONString() {
        return requestJSON;
    }

    @Override
    public Map<String, Object> getContext() {
        return context;
    }

    @Override
    public String getContextJSONString() {
        return contextJSON;
    }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public String getResponseHeader(String key) {
        if (responseHeaders != null) {
            return responseHeaders.get(key);
        }
        return null;
    }

    @Override
    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public <T> ThorResult<T> getThorResult() {
        return thorResult;
    }

    @Override
    public ThorException getThorException() {
        return thorException;
    }

    @Override
    public Map<String, String> getMonitorParams() {
        return monitorParams;
    }

    /**
     * Always returns null; this implementation stores no extension data.
     */
    @Override
    public Map<String, Object> getExtension() {
        return null;
    }

    /**
     * Call before trackEnd so getTotalTime measures the call; calling again overwrites the start
     * mark.
     */
    void trackStart() {
        startTrack = System.currentTimeMillis();
    }

    void trackEnd() {
        endTrack = System.currentTimeMillis();
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    void setRequest(Object request) {
        this.request = request;
    }

    void setRequestJSON(String requestJSON) {
        this.requestJSON = requestJSON;
    }

    void setContext(Map<String, Object> context) {
        this.context = context;
    }

    void setContextJSON(String contextJSON) {
        this.contextJSON = contextJSON;
    }

    void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    void setThorResult(ThorResult thorResult) {
        this.thorResult = thorResult;
    }

    void setThorException(ThorException thorException) {
        this.thorException = thorException;
    }

    void setMonitorParams(Map<String, String> monitorParams) {
        this.monitorParams = monitorParams;
    }

    /**
     * Calls the derived getters, so a header value that cannot be parsed prints a stack trace
     * during toString as well.
     */
    @Override
    public String toString() {
        return "ThorDiagnosticsContextImpl{" +
                "url='" + url + '\'' +
                ", tag='" + tag + '\'' +
                ", traceId='" + getTraceId() + '\'' +
                ", tcpTime='" + getTcpTime() + '\'' +
                ", totalTime='" + getTotalTime() + '\'' +
                ", requestHeaders=" + requestHeaders +
                ", request=" + request +
                ", requestJSON='" + requestJSON + '\'' +
                ", context=" + context +
                ", contextJSON='" + contextJSON + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", responseHeaders=" + responseHeaders +
                ", responseBody='" + responseBody + '\'' +
                ", thorResult=" + thorResult +
                ", thorException=" + thorException +
                ", monitorParams=" + monitorParams +
                '}';
    }
}
