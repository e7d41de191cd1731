/*
 * Holds the fields of one reply status as plain mutable state, with a getter and setter for each
 * field and a toString that prints all seven for logs. It has no checks or logic of its own:
 * whoever parses a reply fills it in, and ThorResult and ThorRedirect pass it along whole.
 */
package com.jalnelix.android.lib.protocol.thor;

/**
 * Description: the "status" part of a reply. Code 0 means success; any other code is an error
 * (see {@link ThorCode}), carried to callers as {@link ThorException}.
 */
public final class ThorStatus {

    /**
     * An int field starts at 0, which the class comment calls success, so a status whose code was
     * never set reads as a success.
     */
    private int code;
    private int subCode;
    private String message;
    private String description;
    private String remote;
    private String traceId;
    /**
     * Typed as Object, so it holds whatever the parser put there, and toString prints it through
     * its own toString.
     */
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ThorStatus{"
                + "code=" + code
                + ", subCode=" + subCode
                + ", message='" + message + '\''
                + ", description='" + description + '\''
                + ", remote='" + remote + '\''
                + ", traceId='" + traceId + '\''
                + ", data=" + data
                + '}';
    }
}
