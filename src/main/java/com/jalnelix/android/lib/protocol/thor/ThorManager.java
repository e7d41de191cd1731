/*
 * Process-wide singleton facade over one ThorManagerImpl; each method passes its arguments
 * unchanged to the implementation and returns its result as is. It covers initialization and
 * reset, typed configuration reads and writes, app and host identity values, header helpers,
 * blocking and async request execution, service lookup and cancellation. The public methods form
 * the outside API, while the package-private execute, executeAsync, reset and isInitialized
 * overloads serve classes in this package. ThorNativeBridge reads getContext and getApkProvider
 * from this instance while loading its library, so init should run before that class is first
 * used.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

import com.jalnelix.android.lib.adaptee.AdapteeManager;
import com.jalnelix.android.lib.client.core.HttpClient;
import com.jalnelix.android.lib.client.core.InterceptorManager;
import com.jalnelix.android.lib.client.core.cancellable.Cancellable;

import java.lang.reflect.Type;
import java.util.Map;

public final class ThorManager {

    /**
     * Declared volatile so that a thread which sees the reference also sees the fully built
     * instance with its impl set. Double-checked locking depends on this.
     */
    private static volatile ThorManager sInstance;

    private ThorManagerImpl thorManagerImpl;

    /**
     * The unlocked read returns quickly once the instance exists, so only the first callers enter
     * the lock. The inner check stops a thread that waited on the lock from creating a second
     * instance.
     */
    public static ThorManager getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        if (sInstance == null) {
            synchronized (ThorManager.class) {
                if (sInstance == null) {
                    sInstance = new ThorManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance. The impl is created once and
     * shared by every caller.
     */
    private ThorManager() {
        thorManagerImpl = new ThorManagerImpl();
    }

    boolean isInitialized() {
        return thorManagerImpl.isInitialized();
    }

    public AdapteeManager getAdapteeManager() {
        return thorManagerImpl.getAdapteeManager();
    }

    public InterceptorManager getInterceptorManager() {
        return thorManagerImpl.getInterceptorManager();
    }

    public ThorConfiguration getConfiguration() {
        return thorManagerImpl.getConfiguration();
    }

    /**
     * The value type T is not checked here, and the boolean returned by the impl is passed back
     * unchanged.
     */
    public <T> boolean setConfig(ThorConfig thorConfig, T config) {

        return thorManagerImpl.setConfig(thorConfig, config);
    }

    /**
     * The typed getters return boxed values straight from the impl, one getter for each value
     * type.
     */
    public Boolean getBooleanConfig(ThorConfig thorConfig) {

        return thorManagerImpl.getBooleanConfig(thorConfig);
    }

    public Float getFloatConfig(ThorConfig thorConfig) {

        return thorManagerImpl.getFloatConfig(thorConfig);
    }

    public Integer getIntConfig(ThorConfig thorConfig) {

        return thorManagerImpl.getIntConfig(thorConfig);
    }

    public Long getLongConfig(ThorConfig thorConfig) {

        return thorManagerImpl.getLongConfig(thorConfig);
    }

    public String getStringConfig(ThorConfig thorConfig) {

        return thorManagerImpl.getStringConfig(thorConfig);
    }

    void reset() {
        thorManagerImpl.reset();
    }

    /**
     * Package-private; unlike init, this variant can be called only from within this package.
     */
    void reset(Context context, ThorConfiguration configuration) {
        thorManagerImpl.reset(context, configuration);
    }

    public void init(Context context, ThorConfiguration configuration) {
        thorManagerImpl.init(context, configuration);
    }

    public Context getContext() {
        return thorManagerImpl.getContext();
    }

    public String getUserAgent() {
        return thorManagerImpl.getUserAgent();
    }

    public String getReferrer(boolean isHttps) {
        return thorManagerImpl.getReferrer(isHttps);
    }

    public String getOrigin() {
        return thorManagerImpl.getOrigin();
    }

    public String getXOrigin() {
        return thorManagerImpl.getXOrigin();
    }

    public String getGzip(boolean gzip) {
        return thorManagerImpl.getGzip(gzip);
    }

    public String getThorVersion() {
        return thorManagerImpl.getThorVersion();
    }

    public String getThorHost() {
        return thorManagerImpl.getThorHost();
    }

    public String getAppKey() {
        return thorManagerImpl.getAppKey();
    }

    public String getAppSecret() {
        return thorManagerImpl.getAppSecret();
    }

    public String getEncryptKey() {
        return thorManagerImpl.getEncryptKey();
    }

    public String getHashKey() {
        return thorManagerImpl.getHashKey();
    }

    public int getEnv() {
        return thorManagerImpl.getEnv();
    }

    public String getAppId() {
        return thorManagerImpl.getAppId();
    }

    public String getAppAplias() {
        return thorManagerImpl.getAppAplias();
    }

    public ThorApkProvider getApkProvider() {
        return thorManagerImpl.getApkProvider();
    }

    public Map<String, Object> getContextParam(boolean auth, String scope, String name, String version) {
        return thorManagerImpl.getContextParam(auth, scope, name, version);
    }

    /**
     * Public entry for a blocking call. It declares ThorException, so the caller must handle it.
     */
    public <T> ThorResult<T> executeAPI(ThorBuilder builder) throws ThorException {

        return thorManagerImpl.executeAPI(builder);
    }

    <T> ThorResult<T> execute(ThorBuilder builder) throws ThorException {

        return thorManagerImpl.execute(builder);
    }

    <T> ThorResult<T> execute(HttpClient httpClient, ThorBuilder builder) throws ThorException {

        return thorManagerImpl.execute(httpClient, builder);
    }

    /**
     * Returns a Cancellable for this single call. The tag-based and cancel-all methods below also
     * go through the impl.
     */
    public <T> Cancellable executeAPIAsync(ThorBuilder builder, ThorCallback<T> callback) {

        return thorManagerImpl.executeAPIAsync(builder, callback);
    }

    <T> Cancellable executeAsync(ThorBuilder builder, ThorCallback<T> callback) {

        return thorManagerImpl.executeAsync(builder, callback);
    }

    <T> Cancellable executeAsync(HttpClient httpClient, ThorBuilder builder, ThorCallback<T> callback) {

        return thorManagerImpl.executeAsync(httpClient, builder, callback);
    }

    <T> ThorResult<T> execute(Type returnType, ThorApi api, Object request) throws ThorException {

        return thorManagerImpl.execute(returnType, api, request);
    }

    <T> Cancellable executeAsync(ThorApi api, Object request, ThorCallback<T> callback) {

        return thorManagerImpl.executeAsync(api, request, callback);
    }

    public final <T> T getService(Class<T> service) {
        return thorManagerImpl.getService(service);
    }

    /**
     * This overload lets the caller choose the ClassLoader passed to the impl; the single-argument
     * version leaves that choice to the impl.
     */
    public final <T> T getService(ClassLoader loader, Class<T> service) {
        return thorManagerImpl.getService(loader, service);
    }

    public final void cancel(String tag) {
        thorManagerImpl.cancel(tag);
    }

    public final void cancelAll() {
        thorManagerImpl.cancelAll();
    }
}
