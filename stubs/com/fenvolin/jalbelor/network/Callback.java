/*
 * Host app's network module (com.fenvolin.jalbelor.network, not in the repo), small replacement:
 * the callbacks of ApiExecManager's requests. Each request ends with onSuccess (the reply's result)
 * or onFail (the error), then onFinished; all on the main thread.
 */
package com.fenvolin.jalbelor.network;

import com.fenvolin.jalbelor.network.api.IRequestError;

public interface Callback {

    interface CommonCallback<T> {
        void onSuccess(T result);

        void onFail(IRequestError error);

        void onFinished();
    }

    /** A callback that does nothing by itself; callers override what they need. */
    class DefaultCommonCallback<T> implements CommonCallback<T> {
        @Override
        public void onSuccess(T result) {
        }

        @Override
        public void onFail(IRequestError error) {
        }

        @Override
        public void onFinished() {
        }
    }
}
