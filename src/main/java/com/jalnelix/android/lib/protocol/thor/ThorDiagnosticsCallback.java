/*
 * Turns Thor and raw HTTP completion callbacks into one onDiagnostics delivery of the collected
 * log. ThorDiagnostics attaches a listener before starting the call. Each of the four final
 * completion methods appends a closing line to that listener and then, in a finally block, passes
 * the listener's list to onDiagnostics, so the list is still delivered if logging throws. When no
 * listener is attached, all four methods do nothing.
 */
package com.jalnelix.android.lib.protocol.thor;

import com.jalnelix.android.lib.client.core.Response;
import com.jalnelix.android.lib.client.core.async.Callback;

import java.util.List;

/**
 * Thor诊断回调
 */
public abstract class ThorDiagnosticsCallback extends ThorCallback implements Callback{

    /**
     * Package-private and set only through the setter below; it stays null until an asynchronous
     * diagnostics run attaches one.
     */
    ThorDiagnosticsEventListener thorDiagnosticsEventListener;

    abstract public void onDiagnostics(List<String> diagnostics);

    ThorDiagnosticsEventListener getThorDiagnosticsEventListener() {
        return thorDiagnosticsEventListener;
    }

    void setThorDiagnosticsEventListener(ThorDiagnosticsEventListener thorDiagnosticsEventListener) {
        this.thorDiagnosticsEventListener = thorDiagnosticsEventListener;
    }
    /**
     * Thor调用成功这个方法会被调用
     */
    @Override
    public final void onSuccess(ThorStatus status, Object result) {
        if (thorDiagnosticsEventListener != null) {
            try {
                // Rebuilds a ThorResult from the status and result only so the listener can log it
                // in the same format as the synchronous path.
                ThorResult<Object> thorResult = new ThorResult<>();
                thorResult.setStatus(status);
                thorResult.setResult(result);
                thorDiagnosticsEventListener.callThorSuccess(thorResult);
            } finally {
                onDiagnostics(thorDiagnosticsEventListener.getDiagnosticsListResult());
            }
        }
    }

    /**
     * Thor调用失败这个方法会被调用
     */
    @Override
    public final void onFailure(ThorException e) {
        if (thorDiagnosticsEventListener != null) {
            try {
                thorDiagnosticsEventListener.callThorFailure(e);
            } finally {
                onDiagnostics(thorDiagnosticsEventListener.getDiagnosticsListResult());
            }
        }
    }

    /**
     * Thor不经过序列化，直接返回Response
     */
    @Override
    public final void onSuccess(Response response) {
        if (thorDiagnosticsEventListener != null) {
            try {
                thorDiagnosticsEventListener.callSuccess(response);
            } finally {
                onDiagnostics(thorDiagnosticsEventListener.getDiagnosticsListResult());
            }
        }
    }

    /**
     * Thor不经过序列化，失败返回Throwable
     */
    @Override
    public final void onFail(Throwable throwable) {
        if (thorDiagnosticsEventListener != null) {
            try {
                thorDiagnosticsEventListener.callFailure(throwable);
            } finally {
                onDiagnostics(thorDiagnosticsEventListener.getDiagnosticsListResult());
            }
        }
    }
}
