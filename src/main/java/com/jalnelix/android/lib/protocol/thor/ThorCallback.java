/*
 * Abstract receiver for a request's outcome. It can carry a Class, a TypeToken or a Type that
 * describes the expected response, and each constructor sets only the descriptors it is given,
 * leaving the others null.
 */
package com.jalnelix.android.lib.protocol.thor;

import com.jalnelix.android.lib.adaptee.TypeToken;

import java.lang.reflect.Type;

public abstract class ThorCallback<T> {

    private Class<T> mClazz;
    private TypeToken<T> mTypeToken;
    private Type mType;

    public final Class<T> getClazz() {
        return this.mClazz;
    }

    public final TypeToken<T> getTypeToken() {
        return this.mTypeToken;
    }

    /**
     * Unlike the other two getters this one is not final, so a subclass can override it to supply
     * a Type computed at runtime.
     */
    public Type getType() {
        return this.mType;
    }

    /**
     * With this constructor all three descriptors stay null unless a subclass overrides getType.
     */
    public ThorCallback() {
    }

    public ThorCallback(final Class<T> clazz) {
        this.mClazz = clazz;
    }

    public ThorCallback(final TypeToken<T> typeToken) {
        this.mTypeToken = typeToken;
    }

    public ThorCallback(final Type type) {
        this.mType = type;
    }

    public ThorCallback(final Class<T> clazz, final TypeToken<T> typeToken, final Type type) {
        this.mClazz = clazz;
        this.mTypeToken = typeToken;
        this.mType = type;
    }

    /**
     * 成功
     *
     * @param status   {@link ThorStatus}
     * @param response 解析后的结果
     */
    public abstract void onSuccess(ThorStatus status, T response);

    /**
     * 失败
     *
     * @param exception {@link ThorException}
     */
    public abstract void onFailure(ThorException exception);

    /**
     * 成功或失败这个回调都执行。
     */
    public void onFinished() {

    }
}
