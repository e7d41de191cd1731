/*
 * Builds a checked exception from a ThorCode or from a ThorStatus sent back by the server. It
 * copies the code, sub-code, message and description, and for a status also the remote, trace id
 * and data. Every constructor ends in ensureDescription, so a freshly built exception always has a
 * non-empty description. isNetworkError, isSDKError and isLoginError sort the numeric code into
 * groups, and ensureDescription uses them to pick the fallback text. Every field has a setter, so
 * a caller can change it after construction, including clearing the description again.
 */
package com.jalnelix.android.lib.protocol.thor;

public final class ThorException extends Exception {

    private int code;
    private int subCode;
    private String message;
    private String description;
    private String remote;
    private String traceId;
    private Object data;

    public ThorException(ThorCode code) {
        super(code.getMessage());

        this.code = code.getCode();
        this.subCode = code.getSubCode();
        this.message = code.getMessage();
        this.description = code.getDescription();

        ensureDescription();
    }

    /**
     * Package-private. The message argument replaces the code's own message both in the Throwable
     * and in the message field. Code, sub-code and description still come from the ThorCode.
     */
    ThorException(ThorCode code, String message) {
        super(message);

        this.code = code.getCode();
        this.subCode = code.getSubCode();
        this.message = code.getMessage();
        this.description = code.getDescription();

        this.message = message;

        ensureDescription();
    }

    /**
     * Only this constructor fills remote, traceId and data. The ThorCode constructors leave them
     * null, which toString prints as "null".
     */
    ThorException(ThorStatus status) {
        super(status.getMessage());

        this.code = status.getCode();
        this.subCode = status.getSubCode();
        this.message = status.getMessage();
        this.description = status.getDescription();
        this.remote = status.getRemote();
        this.traceId = status.getTraceId();
        this.data = status.getData();

        ensureDescription();
    }

    /**
     * Runs only when the description is null or empty. The checks go network first, then negative
     * code, then login. So a code that is both a network code and negative gets the network text.
     * The negative-code branch and the final branch set the same generic text.
     */
    private void ensureDescription() {
        if (description == null || description.length() == 0) {
            if (isNetworkError()) {
                description = "网络不太顺畅，请稍后再试";
            } else if (isSDKError()) {
                description = "系统开小差，请稍后再试";
            } else if (isLoginError()) {
                description = "用户信息已过期，请重新登录";
            } else {
                description = "系统开小差，请稍后再试";
            }
        }
    }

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

    /**
     * Returns the field, not the Throwable's message. setMessage therefore changes what getMessage
     * reports, while the message passed to super stays as it was built.
     */
    @Override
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

    /**
     * DEFAULT_ERROR counts as a network error here, and so do the parse and HTTP status codes. A
     * response that cannot be parsed therefore gets the network text as its fallback description.
     */
    public boolean isNetworkError() {
        return code == ThorCode.DEFAULT_ERROR.getCode()

                || code == ThorCode.IO_ERROR.getCode()

                || code == ThorCode.IO_ERROR_TIMEOUT.getCode()
                || code == ThorCode.IO_ERROR_CONNECT.getCode()
                || code == ThorCode.IO_ERROR_DNS.getCode()
                || code == ThorCode.IO_ERROR_SSL.getCode()
                || code == ThorCode.IO_ERROR_READ_BYTES.getCode()
                || code == ThorCode.IO_ERROR_INTERRUPTED.getCode()

                || code == ThorCode.PARSE_ERROR_API_RESPONSE.getCode()
                || code == ThorCode.PARSE_ERROR_API_RESPONSE_BODY.getCode()

                || code == ThorCode.HTTP_ERROR_STATUS_CODE.getCode()
                || code == ThorCode.HTTP_ERROR_STATUS_CODE_NOT_200.getCode()

                ;
    }

    /**
     * Any negative code counts, whichever ThorCode it came from.
     */
    public boolean isSDKError() {
        return code < 0;
    }

    public boolean isLoginError() {
        return code == ThorCode.ACCOUNT_ERROR_NEED_LOGIN.getCode();
    }

    @Override
    public String toString() {
        return "ThorException{"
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
