/*
 * Host app's network module (com.fenvolin.jalbelor.network, not in the repo), small replacement:
 * hands each request on to the project's thor client (ThorManager), so that thor carries the
 * pages' requests to the server thor is configured with. The reply's result is parsed into the
 * callback's type argument (Callback.DefaultCommonCallback<T>).
 */
package com.fenvolin.jalbelor.network;

import com.fenvolin.jalbelor.network.api.IRequestError;
import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ApiExecManager {

    private static final ApiExecManager INSTANCE = new ApiExecManager();

    private ApiExecManager() {
    }

    public static ApiExecManager getInstance() {
        return INSTANCE;
    }

    public <T> void asyncThorRequest(String scope, String method, String version,
                                     Callback.CommonCallback<T> callback) {
        asyncThorRequest(scope, method, version, null, callback);
    }

    public <T> void asyncThorRequest(String scope, String method, String version, Map<String, ?> params,
                                     final Callback.CommonCallback<T> callback) {
        ThorBuilder builder = ThorBuilder.newThorBuilder()
                .setScope(scope).setName(method).setVersion(version)
                .setRequest(params).setType(resultType(callback));
        ThorManager.getInstance().executeAPIAsync(builder, new ThorCallback<T>() {
            @Override
            public void onSuccess(ThorStatus status, T response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(ThorException exception) {
                if (callback != null) {
                    callback.onFail(new RequestError(exception));
                }
            }

            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * The T of the callback's class (e.g. an anonymous DefaultCommonCallback<VideoModel.Count>),
     * looked up through its superclasses; Object when it cannot be told.
     */
    static Type resultType(Object callback) {
        for (Class<?> c = callback != null ? callback.getClass() : null; c != null; c = c.getSuperclass()) {
            List<Type> supertypes = new ArrayList<>(Arrays.asList(c.getGenericInterfaces()));
            supertypes.add(0, c.getGenericSuperclass());
            for (Type supertype : supertypes) {
                if (supertype instanceof ParameterizedType
                        && Callback.CommonCallback.class.isAssignableFrom((Class<?>) ((ParameterizedType) supertype).getRawType())) {
                    Type argument = ((ParameterizedType) supertype).getActualTypeArguments()[0];
                    return argument instanceof Class || argument instanceof ParameterizedType ? argument : Object.class;
                }
            }
        }
        return Object.class;
    }

    /** A thor error as the network module reports it. */
    static final class RequestError implements IRequestError {
        private final ThorException exception;

        RequestError(ThorException exception) {
            this.exception = exception;
        }

        @Override
        public String getDescription() {
            return exception.getDescription();
        }

        @Override
        public String getErrorMsg() {
            return exception.getMessage();
        }

        @Override
        public int getSubCode() {
            return exception.getSubCode();
        }

        @Override
        public int getApiErrorCode() {
            return exception.getCode();
        }
    }
}
