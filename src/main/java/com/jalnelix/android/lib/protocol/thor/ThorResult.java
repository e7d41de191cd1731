package com.jalnelix.android.lib.protocol.thor;

/**
 * Description: a reply: its {@link ThorStatus} and its result, parsed into the asked type.
 */
public final class ThorResult<T> {

    private ThorStatus status;
    private T result;

    public ThorStatus getStatus() {
        return status;
    }

    public void setStatus(ThorStatus status) {
        this.status = status;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ThorResult{status=" + status + ", result=" + result + '}';
    }
}
