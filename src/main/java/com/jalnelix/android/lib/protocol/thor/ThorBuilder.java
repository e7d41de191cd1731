package com.jalnelix.android.lib.protocol.thor;

import com.jalnelix.android.lib.client.core.HttpClient;
import com.jalnelix.android.lib.client.core.cancellable.Cancellable;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 请求{@link ThorBuilder}.
 */
public final class ThorBuilder implements Cancellable {

    /**
     * Cancel state for one execution. The executor sets the delegate, and resetThorBuilder clears
     * both fields so the same builder can run again.
     */
    private Cancellable cancellableDelegate;
    private boolean isCanceled;

    /**
     * host： 请求地址。
     */
    private String host;
    /**
     * tag： 请求标记。
     */
    private String tag;
    /**
     * auth： 是否需要认证。
     */
    private boolean auth = true;
    /**
     * scope：与name、version组合使用。
     */
    private String scope;
    /**
     * name：与scope、version组合使用。
     */
    private String name;
    /**
     * version：与scope、name组合使用。
     */
    private String version;
    /**
     * extraPathParams： 额外路径参数。
     */
    private Map<String, String> extraPathParams;
    /**
     * request： 请求参数。
     */
    private Object request;
    /**
     * type：{@link Type} 类型。
     */
    private Type type;
    /**
     * header：请求头，默认为null。
     */
    private Map<String, String> header;
    /**
     * timeout： 默认10000。
     */
    private int timeout = 10000;
    /**
     * 重试次数
     */
    private int retryCount;
    /**
     * encrypt： 是否对参数encrypt。
     * false：不加密参数。
     * true：加密参数。
     */
    private Boolean encrypt = null;

    /**
     * callbackOnUI： 是否在UI线程中回调。
     * 默认在UI线程中回调。
     */
    private boolean callbackOnUI = true;

    /**
     * 当https失败时，是否重试。默认不重试。
     */
    private boolean retryWhenHttpsFailed = false;

    /**
     * Private, so instances come only from newThorBuilder().
     */
    private ThorBuilder() {
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    void setCancellableDelegate(Cancellable cancellableDelegate) {
        this.cancellableDelegate = cancellableDelegate;
    }

    private void resetCancellableDelegate() {
        this.isCanceled = false;
        this.cancellableDelegate = null;
    }

    void resetThorBuilder() {
        resetCancellableDelegate();
    }

    /**
     * The flag is set even when no delegate exists yet, so a request canceled before it starts
     * still reports isCanceled() true. Returns true only when a delegate exists and its cancel()
     * did not throw; the delegate's own return value is ignored.
     */
    @Override
    public boolean cancel() {
        isCanceled = true;
        // Read once into a local, so a reset between the null check and the call cannot cause a
        // NullPointerException.
        Cancellable cancellableDelegate = this.cancellableDelegate;
        if (cancellableDelegate != null) {
            try {
                cancellableDelegate.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 初始化ThorBuilder。
     *
     * @return {@link ThorBuilder}
     */
    public static ThorBuilder newThorBuilder() {
        return new ThorBuilder();
    }

    /**
     * 同步执行。
     *
     * @param <T> 类型
     * @return {@link ThorResult}
     * @throws ThorException ThorException.
     */
    public <T> ThorResult<T> execute() throws ThorException {
        return ThorManager.getInstance().execute(this);
    }

    /**
     * 同步执行。
     *
     * @param <T> 类型
     * @return {@link ThorResult}
     * @throws ThorException ThorException
     */
    public <T> ThorResult<T> execute(HttpClient httpClient) throws ThorException {
        return ThorManager.getInstance().execute(httpClient, this);
    }

    /**
     * 异步执行。
     *
     * @param callback {@link ThorCallback}
     * @return {@link Cancellable} 用于取消当前的请求。
     */
    public <T> Cancellable executeAsync(final ThorCallback<T> callback) {
        return ThorManager.getInstance().executeAsync(this, callback);
    }

    /**
     * 异步执行。
     *
     * @param <T>      类型
     * @param callback {@link ThorCallback}
     * @return {@link Cancellable} 用于取消当前的请求。
     */
    public <T> Cancellable executeAsync(final HttpClient httpClient, final ThorCallback<T> callback) {
        return ThorManager.getInstance().executeAsync(httpClient, this, callback);
    }

    /**
     * 同步重试请求。
     *
     * @param <T> 类型
     * @return {@link ThorResult}
     * @throws ThorException 异常处理
     */
    public <T> ThorResult<T> retry() throws ThorException {
        // The reset must come first. Without it, a builder canceled earlier would still report
        // isCanceled() true on the new run. Host, request, headers and the other settings are
        // kept.
        resetThorBuilder();
        return execute();
    }

    /**
     * 同步重试请求。
     *
     * @param <T> 类型
     * @return {@link ThorResult}
     * @throws ThorException 异常处理
     */
    public <T> ThorResult<T> retry(HttpClient httpClient) throws ThorException {
        resetThorBuilder();
        return execute(httpClient);
    }

    /**
     * Host。
     *
     * @return {@link String}
     */
    public String getHost() {
        return host;
    }

    /**
     * Host。
     *
     * @param host {@link String}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Tag。(可选)
     *
     * @return {@link String}
     */
    public String getTag() {
        return tag;
    }

    /**
     * Tag。(可选)
     *
     * @param tag {@link String}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setTag(final String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * 是否需要认证。(可选)
     *
     * @return true: 是 false: 否
     */
    public boolean isAuth() {
        return auth;
    }

    /**
     * 设置是否需要认证。(可选)
     *
     * @param auth true: 是 false: 否
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setAuth(boolean auth) {
        this.auth = auth;
        return this;
    }

    /**
     * Scope。(可选) 备注：需要和Name组合。
     *
     * @return {@link String}
     */
    public String getScope() {
        return scope;
    }

    /**
     * Scope。(可选) 备注：需要和Name组合。
     *
     * @param scope {@link String}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setScope(String scope) {
        this.scope = scope;
        return this;
    }

    /**
     * Name。(可选) 备注：需要和Scope组合。
     *
     * @return {@link String}
     */
    public String getName() {
        return name;
    }

    /**
     * Name。(可选) 备注：需要和Scope组合。
     *
     * @param name {@link String}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setName(final String name) {
        this.name = name;
        return this;
    }

    /**
     * {@link #version}。(可选) 备注：API 版本号。字符串格式。与scope、name组合。
     *
     * @return {@link String}
     */
    public String getVersion() {
        return version;
    }

    /**
     * {@link #version}。(可选) 备注：API 版本号。字符串格式。与scope、name组合。
     *
     * @param version {@link String}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setVersion(final String version) {
        this.version = version;
        return this;
    }

    /**
     * 额外路径参数。(可选)
     *
     * @return {@link Map}
     */
    public Map<String, String> getExtraPathParams() {
        return extraPathParams;
    }

    /**
     * 添加路径参数。(可选)
     * 备注：key为空或value为null时忽略。
     *
     * @param key   {@link String}
     * @param value {@link String}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder addPathParam(final String key, final String value) {
        // A null or empty key, or a null value, is skipped silently. A repeated key replaces the
        // earlier value. The map is created lazily, so getExtraPathParams() returns null until the
        // first accepted add.
        if (key == null || key.length() == 0) {
            return this;
        }
        if (value == null) {
            return this;
        }
        if (extraPathParams == null) {
            extraPathParams = new HashMap<>();
        }
        extraPathParams.put(key, value);
        return this;
    }

    /**
     * Request。(可选)
     * 备注：API的业务参数。
     *
     * @return {@link Object}
     */
    public Object getRequest() {
        return request;
    }

    /**
     * Request。(可选)
     * 备注：API的业务参数，不能为基本数据类型、其包装类型或字符串。
     *
     * @param request {@link Object}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setRequest(final Object request) {
        // null is accepted and clears the request. Boxed primitives and String are rejected with
        // IllegalArgumentException.
        if (request != null) {
            Class<?> clazz = request.getClass();
            if (boolean.class == clazz
                    || byte.class == clazz
                    || char.class == clazz
                    || double.class == clazz
                    || float.class == clazz
                    || int.class == clazz
                    || long.class == clazz
                    || short.class == clazz
                    ) {
                throw new IllegalArgumentException("参数不能为基本数据类型");
            }
            if (Boolean.class == clazz
                    || Byte.class == clazz
                    || Character.class == clazz
                    || Double.class == clazz
                    || Float.class == clazz
                    || Integer.class == clazz
                    || Long.class == clazz
                    || Short.class == clazz
                    ) {
                throw new IllegalArgumentException("参数不能为基本数据类型的包装类型");
            }
            if (String.class == clazz) {
                throw new IllegalArgumentException("参数不能为字符串类型");
            }
        }
        this.request = request;
        return this;
    }

    /**
     * 返回解析类型。
     *
     * @return {@link Type}
     */
    public Type getType() {
        return type;
    }

    /**
     * 设置返回解析类型。
     *
     * @param type {@link Type}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setType(final Type type) {
        this.type = type;
        return this;
    }

    /**
     * 请求头。(可选)
     *
     * @return {@link Map}
     */
    public Map<String, String> getHeaders() {
        return header;
    }

    /**
     * 请求头。(可选)
     *
     * @param headers {@link Map}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setHeaders(final Map<String, String> headers) {
        // The caller's map is stored itself, not copied. Later addHeader calls write into that
        // same map and throw if it is unmodifiable.
        this.header = headers;
        return this;
    }


    /**
     * 请求头。(可选)
     *
     * @param key   {@link String}
     * @param value {@link String}
     * @return {@link ThorBuilder}
     */
    public ThorBuilder addHeader(final String key, final String value) {
        // Same rules as addPathParam: a null or empty key, or a null value, is ignored, and a
        // repeated key overwrites.
        if (key == null || key.length() == 0) {
            return this;
        }
        if (value == null) {
            return this;
        }
        if (header == null) {
            header = new HashMap<>();
        }
        header.put(key, value);
        return this;
    }

    /**
     * 超时时间。(可选)
     * 备注：毫秒单位。
     *
     * @return int
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * 超时时间。(可选)
     * 备注：毫秒单位。
     *
     * @param timeout int
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setTimeout(final int timeout) {
        // Milliseconds, with no range check, so zero or negative values pass through unchanged.
        // The default 10000 is 10 seconds.
        this.timeout = timeout;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * No range check here. The default is 0.
     */
    public ThorBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /**
     * 是否加密。(可选)
     * 备注：true:加密，false:不加密
     *
     * @param encrypt Boolean
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setEncrypt(Boolean encrypt) {
        this.encrypt = encrypt;
        return this;
    }

    /**
     * 获取加密信息
     *
     * @return true:加密，false:不加密
     * 默认值：true
     */
    public Boolean isEncrypt() {
        // An unset (null) flag means encrypt. getEncrypt() returns the raw null, so callers can
        // tell "unset" from an explicit true.
        return encrypt != null ? encrypt : true;
    }

    /**
     * 获取加密信息：返回的是内部状态。
     *
     * @return 是否加密
     */
    public Boolean getEncrypt() {
        return encrypt;
    }

    /**
     * 设置是否UI回调。(可选)
     *
     * @param callbackOnUI true:UI回调，false:非UI回调
     * @return {@link ThorBuilder}
     */
    public ThorBuilder setCallbackOnUI(final boolean callbackOnUI) {
        this.callbackOnUI = callbackOnUI;
        return this;
    }

    /**
     * 获取是否UI回调。
     *
     * @return true:UI回调，false:非UI回调
     */
    public boolean isCallbackOnUI() {
        return callbackOnUI;
    }

    /**
     * 设置当https失败时，是否重试。
     *
     * @param retryWhenHttpsFailed 重试
     */
    public void setRetryWhenHttpsFailed(boolean retryWhenHttpsFailed) {
        // Unlike the other setters, this returns void and cannot be chained.
        this.retryWhenHttpsFailed = retryWhenHttpsFailed;
    }

    /**
     * 当https失败时，是否重试。默认不重试。
     */
    public boolean isRetryWhenHttpsFailed() {
        return retryWhenHttpsFailed;
    }
}
