/*
 * Builds, signs, optionally compresses and encrypts, sends and decodes POST calls to a gateway
 * over an OkHttp-backed HttpClient. init sets everything up once from a ThorConfiguration plus any
 * preference overrides stored for the environment, and almost every other public method throws
 * IllegalStateException until init has succeeded. A call goes from execute (or from the
 * annotation-driven and async variants, which fill a ThorBuilder first) through
 * generateRequestWithThorBuilder, the client, parseResponse and from, and any failure is mapped to
 * a ThorException code. The finally block of execute closes any response, dispatches account or
 * redirect statuses on failure, reports monitor parameters and passes a diagnostics context to the
 * configured handler. A retry for an expired token or a failed HTTPS handshake reuses the same
 * builder and is limited by that builder's single retry count.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;
import android.util.Pair;

import com.jalnelix.android.lib.adaptee.AdapteeManager;
import com.jalnelix.android.lib.adaptee.CrashReporter;
import com.jalnelix.android.lib.adaptee.Dns;
import com.jalnelix.android.lib.adaptee.Encoder;
import com.jalnelix.android.lib.adaptee.Encryptor;
import com.jalnelix.android.lib.adaptee.JSONConverter;
import com.jalnelix.android.lib.adaptee.Signer;
import com.jalnelix.android.lib.adaptee.Zip;
import com.jalnelix.android.lib.adapter.FastjsonConverter;
import com.jalnelix.android.lib.adapter.GsonConverter;
import com.jalnelix.android.lib.adapter.JacksonConverter;
import com.jalnelix.android.lib.adapter.TencentLocate;
import com.jalnelix.android.lib.adapter.VDBJLogin;
import com.jalnelix.android.lib.adapter.VDBJMonitor;
import com.jalnelix.android.lib.adapter.VDConsoleMonitor;
import com.jalnelix.android.lib.adapter.VDDns;
import com.jalnelix.android.lib.adapter.VDHZLogin;
import com.jalnelix.android.lib.adapter.VDHZMonitor;
import com.jalnelix.android.lib.adapter.VDHttpDns;
import com.jalnelix.android.lib.adapter.VDLogcatLogger;
import com.jalnelix.android.lib.adapter.VDUniversalLogin;
import com.jalnelix.android.lib.adapter.VDUniversalMonitor;
import com.jalnelix.android.lib.adapter.VDV1Channel;
import com.jalnelix.android.lib.adapter.VDV2Channel;
import com.jalnelix.android.lib.client.core.Form;
import com.jalnelix.android.lib.client.core.HttpClient;
import com.jalnelix.android.lib.client.core.InterceptorManager;
import com.jalnelix.android.lib.client.core.Request;
import com.jalnelix.android.lib.client.core.Response;
import com.jalnelix.android.lib.client.core.ResponseBody;
import com.jalnelix.android.lib.client.core.cancellable.Cancellable;
import com.jalnelix.android.lib.client.okhttp.OkHttpClientFactory;
import com.jalnelix.android.lib.protocol.thor.config.ThorEnvironmentCompat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Holds one initialised set of context, configuration, client, adaptees and context factory; reset
 * clears most of them so a later init can install a new configuration.
 */
final class ThorManagerImpl {

    /**
     * Application context stored by init; preferences, the header helpers, the login refresh and
     * the device detectors in monitor all read it.
     */
    private Context context;
    /**
     * Taken with getAndSet in init so only the first caller runs setup; it is cleared when init
     * throws and by reset, which lets a later init run again.
     */
    private AtomicBoolean initialLock = new AtomicBoolean(false);
    /**
     * Set to true only as the last step of a successful init; every guarded getter and both
     * execute paths check it.
     */
    private boolean initialized = false;
    private ThorConfiguration configuration;
    /**
     * Built in init around the configured OkHttpClient; reset destroys it and sets it to null, and
     * the next init builds a new one.
     */
    private HttpClient httpClient;
    private AdapteeManager adapteeManager;
    /**
     * The same ThorProviderInterceptor instance that init installs as a network interceptor;
     * monitor reads route, proxy, TLS and protocol details from it.
     */
    private ThorConnectionProvider thorConnectionProvider;
    /**
     * Produces the per-call context map that is serialised into the signed context field.
     */
    private ThorContext thorContext;

    boolean isInitialized() {
        return initialized;
    }

    public AdapteeManager getAdapteeManager() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return adapteeManager;
    }

    /**
     * 获取拦截器管理器
     */
    public InterceptorManager getInterceptorManager() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        // Returns the manager of the current client only; after reset and init a new client is
        // built, so interceptors registered on the old one do not carry over.
        return httpClient.getInterceptorManager();
    }

    public ThorConfiguration getConfiguration() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return configuration;
    }

    /**
     * The preferences file name follows the environment, so each environment keeps its own
     * overrides; with env 2 the file is thor_2. Requires configuration to be set, which every
     * caller checks first.
     */
    private String getSharedPreferencesName() {
        return "thor_" + configuration.getEnv();
    }

    /**
     * Stores an override for conf in the environment's preferences file. Returns false when
     * context or configuration is not yet set, when conf is null, when the value's class fits none
     * of the branches for conf's value type, or when an exception is caught. Because apply()
     * writes asynchronously, true means the edit was committed to memory and queued for disk.
     */
    public <T> boolean setConfig(ThorConfig conf, T value) {
        if (configuration == null || context == null) {
            return false;
        }
        if (conf == null) {
            return false;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
            if (sp == null) {
                return false;
            }
            SharedPreferences.Editor editor = sp.edit();
            // A null value removes the key, so the matching getter returns null again and init
            // falls back to the ThorConfiguration flag.
            if (value == null) {
                editor.remove(conf.getKey()).apply();
                return true;
            }
            // Both conf's declared type and the value's runtime class must be boolean-like; an
            // Integer passed for a boolean conf matches no branch, so nothing is written and false
            // is returned.
            if ((conf.getValueType() == boolean.class || conf.getValueType() == Boolean.class) && (value.getClass() == boolean.class || value.getClass() == Boolean.class)) {
                editor.putBoolean(conf.getKey(), (boolean) value).apply();
                return true;
            }
            // Same rule for float: a Double value for a float conf is not converted and ends in
            // false.
            if ((conf.getValueType() == float.class || conf.getValueType() == Float.class) && (value.getClass() == float.class || value.getClass() == Float.class)) {
                editor.putFloat(conf.getKey(), (float) value).apply();
                return true;
            }
            // Same rule for int; a Long value for an int conf is rejected rather than narrowed.
            if ((conf.getValueType() == int.class || conf.getValueType() == Integer.class) && (value.getClass() == int.class || value.getClass() == Integer.class)) {
                editor.putInt(conf.getKey(), (int) value).apply();
                return true;
            }
            // Same rule for long; an Integer value for a long conf is rejected rather than
            // widened.
            if ((conf.getValueType() == long.class || conf.getValueType() == Long.class) && (value.getClass() == long.class || value.getClass() == Long.class)) {
                editor.putLong(conf.getKey(), (long) value).apply();
                return true;
            }
            // String values are stored through toString(), which returns the same string.
            if ((conf.getValueType() == String.class || conf.getValueType() == String.class) && (value.getClass() == String.class || value.getClass() == String.class)) {
                editor.putString(conf.getKey(), value.toString()).apply();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when no override is stored, when conf's type is not boolean, or before context
     * and configuration are set, so a caller can tell "no override" apart from false. It checks
     * those fields rather than initialized because init calls it before initialized becomes true.
     */
    public Boolean getBooleanConfig(ThorConfig conf) {
        if (configuration == null || context == null) {
            return null;
        }
        if (conf == null) {
            return null;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
            if (sp == null) {
                return null;
            }
            // An absent key yields null instead of conf's default value; init relies on this
            // three-way result.
            if (!sp.contains(conf.getKey())) {
                return null;
            }
            // A conf of another value type falls through and yields null rather than a coerced
            // value.
            if (conf.getValueType() == boolean.class || conf.getValueType() == Boolean.class) {
                return sp.getBoolean(conf.getKey(), (Boolean) conf.getDefaultValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a stored float override with the same null rules as getBooleanConfig: missing key,
     * wrong declared type, unset context or configuration, or a caught exception all give null.
     */
    public Float getFloatConfig(ThorConfig conf) {
        if (configuration == null || context == null) {
            return null;
        }
        if (conf == null) {
            return null;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
            if (sp == null) {
                return null;
            }
            if (!sp.contains(conf.getKey())) {
                return null;
            }
            if (conf.getValueType() == float.class || conf.getValueType() == Float.class) {
                return sp.getFloat(conf.getKey(), (float) conf.getDefaultValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a stored int override with the same null rules as getBooleanConfig.
     */
    public Integer getIntConfig(ThorConfig conf) {
        if (configuration == null || context == null) {
            return null;
        }
        if (conf == null) {
            return null;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
            if (sp == null) {
                return null;
            }
            if (!sp.contains(conf.getKey())) {
                return null;
            }
            if (conf.getValueType() == int.class || conf.getValueType() == Integer.class) {
                return sp.getInt(conf.getKey(), (int) conf.getDefaultValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a stored long override with the same null rules as getBooleanConfig.
     */
    public Long getLongConfig(ThorConfig conf) {
        if (configuration == null || context == null) {
            return null;
        }
        if (conf == null) {
            return null;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
            if (sp == null) {
                return null;
            }
            if (!sp.contains(conf.getKey())) {
                return null;
            }
            if (conf.getValueType() == long.class || conf.getValueType() == Long.class) {
                return sp.getLong(conf.getKey(), (long) conf.getDefaultValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a stored String override with the same null rules as getBooleanConfig; only a conf
     * declared exactly as String.class is accepted.
     */
    public String getStringConfig(ThorConfig conf) {
        if (configuration == null || context == null) {
            return null;
        }
        if (conf == null) {
            return null;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
            if (sp == null) {
                return null;
            }
            if (!sp.contains(conf.getKey())) {
                return null;
            }
            if (conf.getValueType() == String.class) {
                return sp.getString(conf.getKey(), (String) conf.getDefaultValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cancels outstanding calls, destroys the client, drops configuration, adaptees and context
     * factory, and clears both flags so init can run again. cancelAll runs first because it needs
     * initialized and httpClient still set, and it throws IllegalStateException if no init has
     * succeeded. context and thorConnectionProvider are left in place until the next init replaces
     * them.
     */
    void reset() {
        cancelAll();
        initialLock.set(false);
        initialized = false;
        httpClient.destroy();
        configuration = null;
        httpClient = null;
        adapteeManager = null;
        thorContext = null;
    }

    /**
     * The order is required: init returns at once while initialLock is set, so reset must clear it
     * before the new configuration can be applied.
     */
    void reset(Context context, ThorConfiguration configuration) {
        reset();
        init(context, configuration);
    }

    /**
     * 初始化api管理器
     */
    public void init(Context context, ThorConfiguration configuration) {

        // Arguments are checked before the lock is taken, so an invalid argument never leaves the
        // lock set.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("configuration == null");
        }

        // A later call returns immediately, even while the first is still running; it never
        // applies a different configuration, which is what reset(context, configuration) is for.
        if (initialLock.getAndSet(true)) {
            return;
        }
        // Any RuntimeException below, such as an unknown json type or a missing appKey, releases
        // the lock before it is rethrown so init can be tried again; fields assigned before the
        // failure keep their values, but initialized stays false.
        try {

        if (initialized) {
            return;
        }

        // Keeps the application context rather than the caller's, so the manager does not hold a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        this.thorContext = new ThorContextImpl();
        // The adaptee manager is created with the caller's context and the hash key; its debug
        // flag is set before any adaptee is installed.
        this.adapteeManager = new ThorAdateeManager(context, configuration.getHashKey());
        this.adapteeManager.setDebug(configuration.isDebug());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A stored override wins over the configuration: stored true enables HTTP DNS, stored
        // false disables it even if isHttpdns() is true, and only with no stored value does
        // isHttpdns() decide. The result is kept in enableHttpDNS and reported by monitor.
        enableHttpDNS = getBooleanConfig(ThorConfig.HTTPDNS);
        if ((enableHttpDNS != null && enableHttpDNS) || (enableHttpDNS == null && configuration.isHttpdns())) {
            adapteeManager.setDns(new VDDns(new VDHttpDns()));
        }
        // ThorDns is installed on the builder whichever way the HTTP DNS decision went above.
        builder.dns(new ThorDns());
        enableHttp2 = getBooleanConfig(ThorConfig.HTTP2);
        // Here the override is read the other way round: stored false, or no stored value with
        // isDisableH2() true, limits the client to HTTP/1.1; stored true keeps OkHttp's default
        // protocol list even if isDisableH2() is true.
        if ((enableHttp2 != null && !enableHttp2) || (enableHttp2 == null && configuration.isDisableH2())) {
            List<Protocol> protocols = Collections.unmodifiableList(
                    Arrays.asList(Protocol.HTTP_1_1));
            builder.protocols(protocols);
        }
        // Registered as a network interceptor and also kept as the connection provider, so monitor
        // can read details of the connection the call used.
        ThorProviderInterceptor providerInterceptor = new ThorProviderInterceptor();
        thorConnectionProvider = providerInterceptor;
        builder.addNetworkInterceptor(providerInterceptor);
        // The logging interceptor and the custom hostname verifier are added only in debug builds
        // of the configuration.
        if (configuration.isDebug()) {
            builder.addInterceptor(new ThorHttpLogInterceptor());
            builder.hostnameVerifier(ThorHostnameVerifier.INSTANCE);
        }
        OkHttpClient client = builder.build();
        OkHttpClientFactory clientFactory = new OkHttpClientFactory(client);
        // The wrapped client is assigned before the key checks below, so if a check fails
        // httpClient is already set while initialized stays false.
        httpClient = clientFactory.getHttpClient();
        if (configuration.isDebug()) {
            this.adapteeManager.setLogger(new VDLogcatLogger());
        }
        // Without a hash key, appKey, appSecret and encryptKey must all be set; with a hash key
        // these are not checked, because getAppKey, getAppSecret and getEncryptKey derive their
        // values from the hash instead.
        if (configuration.getHashKey() == null) {
            if (configuration.getAppKey() == null) {
                throw new IllegalArgumentException("appKey == null");
            }
            if (configuration.getAppSecret() == null) {
                throw new IllegalArgumentException("appSecret == null");
            }
            if (configuration.getEncryptKey() == null) {
                throw new IllegalArgumentException("encryptKey == null");
            }
        }
        // Channel codes: -1 installs none, 1 and 2 pick VDV1Channel or VDV2Channel; any other
        // value throws and releases the lock.
        switch (configuration.getChannel()) {
            case -1:
                break;
            case 1:
                adapteeManager.setChannel(new VDV1Channel());
                break;
            case 2:
                adapteeManager.setChannel(new VDV2Channel());
                break;
            default:
                throw new IllegalArgumentException("channel type invalid");
        }
        // No -1 case here: a JSON converter is required, because both request building and
        // response parsing call it; values 1 to 3 choose the library.
        switch (configuration.getJson()) {
            case 1:
                adapteeManager.setJsonConverter(new FastjsonConverter());
                break;
            case 2:
                adapteeManager.setJsonConverter(new GsonConverter());
                break;
            case 3:
                adapteeManager.setJsonConverter(new JacksonConverter());
                break;
            default:
                throw new IllegalArgumentException("json type invalid");
        }
        // Login codes: -1 means none, and then token auto-refresh in needAutoRefreshToken is never
        // attempted; 1 to 3 pick an adapter.
        switch (configuration.getLogin()) {
            case -1:
                break;
            case 1:
                adapteeManager.setLogin(new VDBJLogin());
                break;
            case 2:
                adapteeManager.setLogin(new VDHZLogin());
                break;
            case 3:
                adapteeManager.setLogin(new VDUniversalLogin());
                break;
            default:
                throw new IllegalArgumentException("login type invalid");
        }
        // APM codes: -1 leaves no monitor, so execute skips monitor; 1 and 2 pass the debug flag,
        // 3 logs to the console, 4 is the universal monitor.
        switch (configuration.getApm()) {
            case -1:
                break;
            case 1:
                adapteeManager.setMonitor(new VDBJMonitor(configuration.isDebug()));
                break;
            case 2:
                adapteeManager.setMonitor(new VDHZMonitor(configuration.isDebug()));
                break;
            case 3:
                adapteeManager.log("apm output to console");
                adapteeManager.setMonitor(new VDConsoleMonitor());
                break;
            case 4:
                adapteeManager.setMonitor(new VDUniversalMonitor());
                break;
            default:
                throw new IllegalArgumentException("apm type invalid");
        }
        // Locate codes: -1 means none, 1 installs TencentLocate with the caller's context; other
        // values throw.
        switch (configuration.getLocate()) {
            case -1:
                break;
            case 1:
                adapteeManager.setLocate(new TencentLocate(context));
                break;
            default:
                throw new IllegalArgumentException("locate type invalid");
        }
        // Set last, so getters and execute work only once every adaptee above has been installed.
        initialized = true;
        } catch (RuntimeException e) {
            initialLock.set(false);
            throw e;
        }
    }

    public Context getContext() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return context;
    }

    public String getUserAgent() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        // The value is recomputed from the stored context on every call, not cached.
        return ThorUserAgent.from(context);
    }

    public String getReferrer(boolean https) {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return ThorReferrer.from(context, https);
    }

    public String getOrigin() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return ThorOrigin.from(context);
    }

    public String getXOrigin() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return ThorXOrigin.from(context);
    }

    public String getGzip(boolean payload) {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return ThorGZip.from(context, payload);
    }

    public String getThorVersion() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return ThorVersion.from(context);
    }

    /**
     * A non-empty host in the configuration wins; null or empty falls back to the host registered
     * for the configured environment.
     */
    public String getThorHost() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        String host = configuration.getHost();
        if (host != null && host.length() > 0) {
            return host;
        }
        return ThorEnvironmentCompat.getThorHost(configuration.getEnv());
    }

    /**
     * With a non-empty hash key the value comes from ThorNativeBridge.s_a applied to the context
     * and the hash; otherwise it is the configured appKey.
     */
    public String getAppKey() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        String hash = getHashKey();
        if (hash != null && hash.length() > 0) {
            return ThorNativeBridge.s_a(context, hash);
        }
        return configuration.getAppKey();
    }

    /**
     * With a non-empty hash key the hash itself is returned; getEncryptKey follows the same rule,
     * so signing and encryption use the same key in that mode.
     */
    public String getAppSecret() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        String hash = getHashKey();
        if (hash != null && hash.length() > 0) {
            return hash;
        }
        return configuration.getAppSecret();
    }

    public String getEncryptKey() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        String hash = getHashKey();
        if (hash != null && hash.length() > 0) {
            return hash;
        }
        return configuration.getEncryptKey();
    }

    /**
     * May be null; getAppKey, getAppSecret and getEncryptKey treat null and empty alike.
     */
    public String getHashKey() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return configuration.getHashKey();
    }

    public int getEnv() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return configuration.getEnv();
    }

    /**
     * A configured non-empty appId wins; otherwise the package name of the stored context is used.
     */
    public String getAppId() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        String appId = configuration.getAppId();
        if (appId != null && appId.length() > 0) {
            return appId;
        }
        return context.getPackageName();
    }

    public String getAppAplias() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return configuration.getAppAlias();
    }

    public ThorApkProvider getApkProvider() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        return configuration.getApkProvider();
    }

    /**
     * Returns null when thorContext is unset; the request builder then sends "{}" as the context
     * field.
     */
    public Map<String, Object> getContextParam(boolean auth, String scope, String name, String version) {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        if (thorContext != null) {
            return thorContext.create(auth, scope, name, version);
        }
        return null;
    }

    /**
     * Milliseconds since the epoch; the value is turned into a string and is one of the signed
     * form fields.
     */
    private long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Turns a ThorBuilder into a signed POST Request. It checks scope, name and version, fills in
     * a default tag and host, sets headers, serialises the context and request objects to JSON,
     * optionally zips, encrypts and encodes both, then signs five form fields and attaches the
     * form body. Intermediate values are recorded in diagnosticsContext. It throws ThorException
     * with a PARAM_ERROR code for a missing field, IO_ERROR_INTERRUPTED when the builder is
     * canceled between stages, or a GZIP, ENCRYPT, ENCODE or SIGN code when an adaptee fails or
     * returns null.
     */
    private Request generateRequestWithThorBuilder(HttpClient httpClient, ThorBuilder thorBuilder, ThorDiagnosticsContextImpl diagnosticsContext) throws ThorException {

        //根据分阶段参数构建默认的tag
        if (thorBuilder == null) {
            throw new ThorException(ThorCode.PARAM_ERROR_BUILDER);
        }
        if (thorBuilder.getScope() == null || thorBuilder.getScope().length() == 0) {
            throw new ThorException(ThorCode.PARAM_ERROR_SCOPE);
        }
        if (thorBuilder.getName() == null || thorBuilder.getName().length() == 0) {
            throw new ThorException(ThorCode.PARAM_ERROR_NAME);
        }
        if (thorBuilder.getVersion() == null || thorBuilder.getVersion().length() == 0) {
            throw new ThorException(ThorCode.PARAM_ERROR_VERSION);
        }
        // The tag is computed before the host is filled in. With host H, scope user, name info and
        // version 1.0 it becomes H/user/info/1.0; a null host uses getThorHost, while an empty
        // host gives /user/info/1.0 and is only then replaced by getThorHost below.
        if (thorBuilder.getTag() == null || thorBuilder.getTag().length() == 0) {
            thorBuilder.setTag(
                    (thorBuilder.getHost() != null ? thorBuilder.getHost() : getThorHost())
                            + "/" + thorBuilder.getScope() + "/" + thorBuilder.getName() + "/" + thorBuilder.getVersion());
        }
        if (thorBuilder.getHost() == null || thorBuilder.getHost().length() == 0) {
            thorBuilder.setHost(getThorHost());
        }
        // Cancellation is checked at each stage boundary, so a canceled builder stops before
        // further serialisation, crypto or signing work.
        if (thorBuilder.isCanceled()) {
            throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
        }
        final Request request = new Request();
        // From here on the builder hands cancellation to this request object.
        thorBuilder.setCancellableDelegate(request);
        StringBuilder srcUrlBuilder = getUrlFromThorBuilder(thorBuilder);
        String url = srcUrlBuilder.toString();
        diagnosticsContext.setUrl(url);
        diagnosticsContext.setTag(thorBuilder.getTag());
        request.setUrl(url);
        request.setTag(thorBuilder.getTag());
        request.setMethod("POST");
        // One builder timeout is used for both connect and read.
        request.setConnectTimeout(thorBuilder.getTimeout());
        request.setReadTimeout(thorBuilder.getTimeout());
        // The scheme only chooses which referrer variant is sent.
        boolean https = url != null && url.startsWith("https://");
        request.putHeader("user-agent", getUserAgent());
        request.putHeader("referer", getReferrer(https));
        request.putHeader("referrer", getReferrer(https));
        request.putHeader("origin", getOrigin());
        request.putHeader("x-origin", getXOrigin());
        // Builder headers are put after the default headers, and x-encrypt and Accept-Encoding
        // after the builder headers.
        Map<String, String> headers = thorBuilder.getHeaders();
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                request.putHeader(key, headers.get(key));
            }
        }
        // x-encrypt is sent as 1 even when this call skips encryption below; from() decrypts the
        // response only when the response header says 1.
        request.putHeader("x-encrypt", "1");
        // The same getGzip(true) value is compared with Content-Encoding in from() to decide
        // whether to unzip.
        String acceptEncoding = getGzip(true);
        if (acceptEncoding != null && acceptEncoding.length() > 0) {
            request.putHeader("Accept-Encoding", acceptEncoding);
        }
        diagnosticsContext.setRequestHeaders(request.getHeaders());
        if (thorBuilder.isCanceled()) {
            throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
        }
        JSONConverter jsonConverter = adapteeManager.getJsonConverter();
        Map<String, Object> contextParam = getContextParam(thorBuilder.isAuth(), thorBuilder.getScope(), thorBuilder.getName(), thorBuilder.getVersion());
        diagnosticsContext.setContext(contextParam);
        String contextValue = null;
        // A null or empty context map is sent as the literal "{}".
        if (contextParam != null && contextParam.size() > 0) {
            contextValue = jsonConverter.toUglyJSONString(contextParam);
        }
        if (contextValue == null) {
            contextValue = "{}";
        }
        diagnosticsContext.setContextJSON(contextValue);
        Object requestParam = thorBuilder.getRequest();
        diagnosticsContext.setRequest(requestParam);
        String paramValue = null;
        if (requestParam != null) {
            paramValue = jsonConverter.toUglyJSONString(requestParam);
        }
        // A null request object, or one the converter serialises to the text null, is sent as
        // "{}", so the param field is never empty.
        if (paramValue == null || paramValue.equalsIgnoreCase("null")) {
            paramValue = "{}";
        }
        diagnosticsContext.setRequestJSON(paramValue);
        Boolean tmpEncrypt = thorBuilder.getEncrypt();
        // The builder's own flag wins; only when it is null does the configuration's isEncrypt()
        // decide. The context and param fields each go through zip, encrypt with getEncryptKey()
        // and encode to text, and from() reverses the crypto and zip steps on the response.
        if ((tmpEncrypt != null && tmpEncrypt) || (tmpEncrypt == null && configuration.isEncrypt())) {
            if (contextValue != null) {
                if (thorBuilder.isCanceled()) {
                    throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
                }
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                byte[] contextBytes = contextValue.getBytes();
                Zip zip = adapteeManager.getZip();
                try {
                    contextBytes = zip.zip(contextBytes);
                    if (contextBytes == null) {
                        throw new ThorException(ThorCode.IO_ERROR_GZIP, "form context error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ThorException(ThorCode.IO_ERROR_GZIP, e.getMessage());
                }
                Encryptor encryptor = adapteeManager.getEncryptor();
                try {
                    contextBytes = encryptor.encrypt(Pair.create(contextBytes, getEncryptKey()));
                    if (contextBytes == null) {
                        throw new ThorException(ThorCode.IO_ERROR_ENCRYPT, "form context error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ThorException(ThorCode.IO_ERROR_ENCRYPT, e.getMessage());
                }
                Encoder encoder = adapteeManager.getEncoder();
                try {
                    contextValue = encoder.encode(contextBytes);
                    if (contextValue == null) {
                        throw new ThorException(ThorCode.IO_ERROR_ENCODE, "form context error");
                    }
                    // x-schema is set to https once any field has been encoded; monitor reports
                    // it, and it stays absent for unencrypted calls.
                    request.putHeader("x-schema", "https");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ThorException(ThorCode.IO_ERROR_ENCODE, e.getMessage());
                }
            }
            // Mirrors the context block for the request parameters, with its own cancellation
            // check and the same three codes.
            if (paramValue != null) {
                if (thorBuilder.isCanceled()) {
                    throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
                }
                byte[] paramBytes = paramValue.getBytes();
                Zip zip = adapteeManager.getZip();
                try {
                    paramBytes = zip.zip(paramBytes);
                    if (paramBytes == null) {
                        throw new ThorException(ThorCode.IO_ERROR_GZIP, "form param error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ThorException(ThorCode.IO_ERROR_GZIP, e.getMessage());
                }
                Encryptor encryptor = adapteeManager.getEncryptor();
                try {
                    paramBytes = encryptor.encrypt(Pair.create(paramBytes, getEncryptKey()));
                    if (paramBytes == null) {
                        throw new ThorException(ThorCode.IO_ERROR_ENCRYPT, "form param error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ThorException(ThorCode.IO_ERROR_ENCRYPT, e.getMessage());
                }
                Encoder encoder = adapteeManager.getEncoder();
                try {
                    paramValue = encoder.encode(paramBytes);
                    if (paramValue == null) {
                        throw new ThorException(ThorCode.IO_ERROR_ENCODE, "form param error");
                    }
                    request.putHeader("x-schema", "https");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ThorException(ThorCode.IO_ERROR_ENCODE, e.getMessage());
                }
            }
        }
        String timestamp = Long.toString(getTimestamp());
        diagnosticsContext.setTimestamp(timestamp);
        // The signer gets appkey, context, param, timestamp and v with getAppSecret(); the
        // resulting sign is then added as a sixth form field, so it is not part of its own input.
        Map<String, String> keyValuePairMap = new HashMap<String, String>();
        keyValuePairMap.put("appkey", getAppKey());
        keyValuePairMap.put("context", contextValue);
        keyValuePairMap.put("param", paramValue);
        keyValuePairMap.put("timestamp", timestamp);
        keyValuePairMap.put("v", getThorVersion());
        String sign = null;
        if (thorBuilder.isCanceled()) {
            throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
        }
        Signer signer = adapteeManager.getSigner();
        try {
            sign = signer.sign(Pair.create(keyValuePairMap, getAppSecret()));
            if (sign == null) {
                throw new ThorException(ThorCode.IO_ERROR_SIGN, "calculate sign error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ThorException(ThorCode.IO_ERROR_SIGN, e.getMessage());
        }
        Form form = Form.newForm().addAll(keyValuePairMap).add("sign", sign);
        // The body is created by the httpClient parameter, not by the field.
        request.setBody(httpClient.createRequestBody(form));
        return request;
    }

    /**
     * Only HTTP 200 with a body is parsed: other 2xx and 3xx codes such as 304 give
     * HTTP_ERROR_STATUS_CODE_NOT_200, codes outside 200 to 399 such as 500 give
     * HTTP_ERROR_STATUS_CODE, and a missing body gives PARSE_ERROR_API_RESPONSE_BODY. The decoded
     * text is split into status and result. A ThorResult is returned for any status that parses,
     * including a non-zero code, and execute decides whether to throw.
     */
    @SuppressWarnings("unchecked")
    private <T> ThorResult<T> parseResponse(Response response, ThorBuilder thorBuilder, ThorDiagnosticsContextImpl diagnosticsContext) throws ThorException {
        int statusCode = response.getStatusCode();
        diagnosticsContext.setResponseHeaders(response.getHeaders());
        if (statusCode >= 200 && statusCode < 400) {
            if (statusCode == 200) {
                ResponseBody responseBody = response.getBody();
                if (responseBody != null) {
                    try {
                        byte[] bytes = responseBody.bytes();
                        // from() checks the checksum, decrypts and unzips before the text reaches
                        // the converter.
                        String text = from(response, bytes);
                        diagnosticsContext.setResponseBody(text);
                        ThorStatus status = null;
                        Object result = null;
                        JSONConverter jsonConverter = adapteeManager.getJsonConverter();
                        // The converter returns the raw status and result members of the top-level
                        // JSON; a null pair, or a null status member, gives
                        // PARSE_ERROR_PARSE_TUPLE.
                        Pair<Object, Object> pair = jsonConverter.getString(text, "status", "result");
                        if (pair != null) {
                            Object statusObj = pair.first;
                            Object resultObj = pair.second;
                            String statusString = null;
                            if (statusObj != null) {
                                statusString = statusObj != null ? statusObj.toString() : null;
                            } else {
                                throw new ThorException(ThorCode.PARSE_ERROR_PARSE_TUPLE);
                            }
                            // A status that cannot be turned into a ThorStatus gives
                            // PARSE_ERROR_PARSE_STATUS.
                            status = jsonConverter.parseToObject(ThorStatus.class, statusString);
                            if (status != null) {
                                int code = status.getCode();
                                if (code == 0) {
                                    Type type = thorBuilder.getType();
                                    if (type != null) {
                                        // A String or other CharSequence target receives the
                                        // result member's text as is, other types are parsed by
                                        // the converter, and with no type at all the text is kept;
                                        // for example, a builder type of String yields the result
                                        // object's JSON text unparsed.
                                        if (type instanceof Class && CharSequence.class.isAssignableFrom((Class<?>) type)) {
                                            result = resultObj != null ? resultObj.toString() : null;
                                        } else {
                                            result = jsonConverter.parseToObject(type, resultObj != null ? resultObj.toString() : null);
                                        }
                                    } else {
                                        result = resultObj != null ? resultObj.toString() : null;
                                    }
                                } else {
                                    // On a non-zero code the result is not converted; its text is
                                    // kept as status data for the caller and for account dispatch.
                                    status.setData(resultObj != null ? resultObj.toString() : null);
                                }
                                ThorResult<T> apiResult = new ThorResult<T>();
                                diagnosticsContext.setThorResult(apiResult);
                                // The x-trace-id response header is copied into the status so
                                // callers and the monitor can match the call to server logs.
                                String traceId = response.getHeader("x-trace-id");
                                status.setTraceId(traceId);
                                apiResult.setStatus(status);
                                apiResult.setResult((T) result);
                                return apiResult;
                            } else {
                                throw new ThorException(ThorCode.PARSE_ERROR_PARSE_STATUS);
                            }
                        } else {
                            throw new ThorException(ThorCode.PARSE_ERROR_PARSE_TUPLE);
                        }
                    } catch (ThorException e) {
                        throw e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ThorException(ThorCode.IO_ERROR_READ_BYTES);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ThorException(ThorCode.PARSE_ERROR_JSON);
                    }
                } else {
                    throw new ThorException(ThorCode.PARSE_ERROR_API_RESPONSE_BODY);
                }
            } else {
                throw new ThorException(ThorCode.HTTP_ERROR_STATUS_CODE_NOT_200);
            }
        } else {
            throw new ThorException(ThorCode.HTTP_ERROR_STATUS_CODE);
        }
    }

    /**
     * Verifies and decodes the raw body in fixed order: checksum check against x-checksum,
     * decryption when x-encrypt is 1, gunzip when Content-Encoding equals getGzip(true), then
     * UTF-8 decoding. The checksum is computed before any decoding, so x-checksum is compared with
     * the bytes as received. Each failed step throws its own ThorException code.
     */
    private String from(Response response, byte[] bytes) throws IOException, ThorException {

        byte[] tmpBytes = bytes;

        String xChecksum = response.getHeader("x-checksum");
        // No checksum header means no check, and the body is accepted as is.
        if (xChecksum != null && xChecksum.length() > 0) {
            try {
                // The pair passes no key, and the comparison below ignores case.
                String currentCheckSum = adapteeManager.getChecksum().checksum(Pair.create(tmpBytes, null));
                if (currentCheckSum == null) {
                    throw new ThorException(ThorCode.CHECKSUM_ERROR_CALCULATE);
                }
                if (!currentCheckSum.equalsIgnoreCase(xChecksum)) {
                    throw new ThorException(ThorCode.CHECKSUM_ERROR_NOT_EQUAL);
                }
            } catch (ThorException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new ThorException(ThorCode.CHECKSUM_ERROR_CALCULATE, e.getMessage());
            }
        }
        try {
            String xEncrypt = response.getHeader("x-encrypt");
            if (xEncrypt != null && xEncrypt.equalsIgnoreCase("1")) {
                tmpBytes = adapteeManager.getDecryptor().decrypt(Pair.create(tmpBytes, getEncryptKey()));
                if (tmpBytes == null) {
                    throw new ThorException(ThorCode.IO_ERROR_DECRYPT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ThorException(ThorCode.IO_ERROR_DECRYPT, e.getMessage());
        }
        try {
            String contextEncoding = response.getHeader("Content-Encoding");
            // Bytes are unzipped only when Content-Encoding matches the value this manager sent in
            // Accept-Encoding; any other encoding is left untouched.
            if (contextEncoding != null && contextEncoding.equalsIgnoreCase(getGzip(true))) {
                tmpBytes = adapteeManager.getUnzip().unZip(tmpBytes);
                if (tmpBytes == null) {
                    throw new ThorException(ThorCode.IO_ERROR_UNGZIP);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ThorException(ThorCode.IO_ERROR_UNGZIP, e.getMessage());
        }
        return new String(tmpBytes, "UTF-8");
    }

    /**
     * True only for the token-expired code with its subcode, a login adaptee whose
     * autoRefresh(context) agrees, and a retry count still at most 1 after adding one. The count
     * goes up only once the earlier checks pass: a first failure moves it from 0 to 1 and is
     * allowed, while a retried call failing the same way moves it from 1 to 2 and is refused.
     */
    private boolean needAutoRefreshToken(ThorStatus status, ThorBuilder thorBuilder) {
        if (status == null) {
            return false;
        }
        if (status.getCode() != ThorCode.ACCOUNT_ERROR_TOKEN_OVERDATA.getCode()) {
            return false;
        }
        if (status.getSubCode() != ThorCode.ACCOUNT_ERROR_TOKEN_OVERDATA.getSubCode()) {
            return false;
        }
        if (adapteeManager.getLogin() == null) {
            return false;
        }
        if (!adapteeManager.getLogin().autoRefresh(context)) {
            return false;
        }
        thorBuilder.setRetryCount(thorBuilder.getRetryCount() + 1);
        if (thorBuilder.getRetryCount() > 1) {
            return false;
        }
        return true;
    }

    private boolean needRetryHttpWhenHttpsFailed(Request request, ThorBuilder thorBuilder) {
        if (request == null) {
            return false;
        }
        if (!thorBuilder.isRetryWhenHttpsFailed()) {
            return false;
        }
        if (thorBuilder.getHost() != null && thorBuilder.getHost().startsWith("http://")) {
            return false;
        }
        if (!request.isHttps()) {
            return false;
        }
        thorBuilder.setRetryCount(thorBuilder.getRetryCount() + 1);
        if (thorBuilder.getRetryCount() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes through the ThorLogin singleton with the stored application context; the result
     * decides whether execute retries.
     */
    private boolean refreshToken() {
        return ThorLogin.getInstance().refreshToken(context);
    }

    /**
     * 执行api
     */
    public <T> ThorResult<T> executeAPI(ThorBuilder thorBuilder) throws ThorException {
        // Public synchronous entry point; it uses the client built by init.
        return execute(thorBuilder);
    }

    <T> ThorResult<T> execute(final ThorBuilder thorBuilder) throws ThorException {
        return execute(httpClient, thorBuilder);
    }

    <T> ThorResult<T> execute(final HttpClient httpClient, final ThorBuilder thorBuilder) throws ThorException {

        // Checked before any diagnostics are created, so calling before init throws
        // IllegalStateException without reporting to the monitor or the diagnostics handler.
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }

        Request request = null;
        Response response = null;
        ThorResult<T> apiResult = null;
        ThorException me = null;

        // Timing starts here and ends in the finally block, so the reported duration covers
        // building, sending, parsing and any retry made from this call.
        ThorDiagnosticsContextImpl diagnosticsContext = new ThorDiagnosticsContextImpl();
        diagnosticsContext.trackStart();

        try {
            request = generateRequestWithThorBuilder(httpClient, thorBuilder, diagnosticsContext);
            if (thorBuilder.isCanceled()) {
                throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
            }
            response = httpClient.execute(request);
            // A null response from the client is treated as a parse failure rather than an I/O
            // one.
            if (response != null) {
                apiResult = parseResponse(response, thorBuilder, diagnosticsContext);
                ThorStatus status = apiResult.getStatus();
                // Code 0 returns the parsed result. Any other code either triggers one token
                // refresh and retry or is thrown as ThorException(status); apiResult keeps the
                // parsed status either way for dispatch and the monitor.
                if (status.getCode() == 0) {
                    //do nothing
                } else {
                    boolean needAutoRefreshToken = needAutoRefreshToken(status, thorBuilder);
                    if (needAutoRefreshToken) {//自动刷新token
                        boolean refreshTokenResult = refreshToken();
                        if (refreshTokenResult) {
                            // The retry's result is returned directly. If the retry throws, a
                            // ThorResult holding the thrown code, message, trace id and data is
                            // built first, so the finally block dispatches on the retry's status
                            // and not on the original one.
                            try {
                                apiResult = thorBuilder.retry(httpClient);
                                return apiResult;
                            } catch (ThorException me2) {
                                apiResult = new ThorResult<T>();
                                ThorStatus newStatus = new ThorStatus();
                                newStatus.setCode(me2.getCode());
                                newStatus.setSubCode(me2.getSubCode());
                                newStatus.setMessage(me2.getMessage());
                                newStatus.setDescription(me2.getDescription());
                                newStatus.setRemote(me2.getRemote());
                                newStatus.setTraceId(me2.getTraceId());
                                newStatus.setData(me2.getData());
                                apiResult.setStatus(newStatus);
                                throw me2;
                            }
                        }
                    }
                    // Reached when no refresh was needed or the refresh failed.
                    throw new ThorException(status);
                }
            } else {
                throw new ThorException(ThorCode.PARSE_ERROR_API_RESPONSE);
            }
            return apiResult;
        } catch (ThorException e) {
            me = e;
            throw me;
        } catch (NullPointerException e) {//catch NPE
            report(e);
            me = new ThorException(ThorCode.NULL_POINTER_ERROR, e.getMessage());
            throw me;
        } catch (NetworkOnMainThreadException e) {//catch strict mode
            report(e);
            me = new ThorException(ThorCode.THREAD_ERROR_EXECUTE_ON_MAIN_THREAD, e.getMessage());
            throw me;
        } catch (OutOfMemoryError e) {//catch oom
            report(e);
            me = new ThorException(ThorCode.OUT_OF_MEMORY_ERROR, e.getMessage());
            throw me;
        } catch (UnsatisfiedLinkError e) {
            report(e);
            me = new ThorException(ThorCode.IO_ERROR_JNI_UNSATISFIED_LINK, e.getMessage());
            throw me;
        } catch (SecurityException e) {
            report(e);
            me = new ThorException(ThorCode.SECURE_ERROR, e.getMessage());
            throw me;
        } catch (SSLException e) {
            me = new ThorException(ThorCode.IO_ERROR_SSL, e.getMessage());
            if (needRetryHttpWhenHttpsFailed(request, thorBuilder)) {
                String newHost = thorBuilder.getHost();
                if (newHost.startsWith("https://")) {
                    newHost = newHost.replaceFirst("https://", "http://");
                } else if (!newHost.startsWith("http://")) {
                    newHost = "http://" + newHost;
                }
                thorBuilder.setHost(newHost);
                return thorBuilder.retry(httpClient);
            } else {
                throw me;
            }
        } catch (UnknownHostException e) {
            me = new ThorException(ThorCode.IO_ERROR_DNS, e.getMessage());
            throw me;
        } catch (SocketTimeoutException e) {
            me = new ThorException(ThorCode.IO_ERROR_TIMEOUT, e.getMessage());
            throw me;
        } catch (ConnectException e) {
            me = new ThorException(ThorCode.IO_ERROR_CONNECT, e.getMessage());
            throw me;
        } catch (InterruptedIOException e) {
            report(e);
            me = new ThorException(ThorCode.IO_ERROR_INTERRUPTED, e.getMessage());
            throw me;
        } catch (IllegalArgumentException e) {
            report(e);
            // An IllegalArgumentException whose message contains "Unexpected TLS version" maps to
            // IO_ERROR_TLS; every other one maps to OTHER_ERROR.
            if (e.getMessage() != null && e.getMessage().contains("Unexpected TLS version")) {
                me = new ThorException(ThorCode.IO_ERROR_TLS, e.getMessage());
            } else {
                me = new ThorException(ThorCode.OTHER_ERROR, e.getMessage());
            }
            throw me;
        } catch (IOException e) {//catch IO exception
            report(e);
            me = new ThorException(ThorCode.IO_ERROR, e.getMessage());
            throw me;
        } catch (Throwable e) {
            report(e);
            me = new ThorException(ThorCode.OTHER_ERROR, e.getMessage());
            // Anything else is OTHER_ERROR, except a Throwable whose message is "jni error"
            // ignoring case, which maps to IO_ERROR_JNI.
            if ("jni error".equalsIgnoreCase(e.getMessage())) {
                me = new ThorException(ThorCode.IO_ERROR_JNI, e.getMessage());
            }
            throw me;
        } finally {
            // Runs after a success, a failure or a retry return; the response is closed first,
            // whatever happened.
            if (response != null) {
                response.close();
            }
            // Account and redirect dispatch runs only on failure and needs a parsed apiResult, so
            // transport failures such as timeouts dispatch nothing.
            if (me != null) {
                diagnosticsContext.setThorException(me);
                dispatchAccountErrorOrRedirect(thorBuilder, apiResult);
            }
            if (adapteeManager.getMonitor() != null) {
                Map<String, String> monitorParams = monitor(request, response, apiResult, thorBuilder, me);
                diagnosticsContext.setMonitorParams(monitorParams);
            }
            diagnosticsContext.trackEnd();
            // An exception from the diagnostics handler is caught, so it cannot replace the call's
            // result or exception.
            if (configuration != null && configuration.getDiagnosticsHandler() != null) {
                try {
                    configuration.getDiagnosticsHandler().onDiagnostics(context, diagnosticsContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends an account or redirect status to the ThorLogin or ThorRedirect singleton, filling a
     * default description when the server sent an empty one. The branches are tested in order and
     * only the first match fires: need-login skips the token-expired subcode, which the next
     * branch handles as need-refresh-token. For REDIRECT an empty description becomes null rather
     * than a default text.
     */
    private void dispatchAccountErrorOrRedirect(ThorBuilder thorBuilder, ThorResult<?> apiResult) {
        if (apiResult == null) {
            return;
        }
        ThorStatus status = apiResult.getStatus();
        if (status == null) {
            return;
        }
        if (status.getCode() == ThorCode.ACCOUNT_ERROR_NEED_LOGIN.getCode()
                && status.getSubCode() != ThorCode.ACCOUNT_ERROR_TOKEN_OVERDATA.getSubCode()) {
            if (status.getDescription() == null || status.getDescription().length() == 0) {
                status.setDescription("您的身份已过期，请重新登录。");
            }
            ThorLogin.getInstance().dispatchNeedLogin(status);
        } else if (status.getCode() == ThorCode.ACCOUNT_ERROR_TOKEN_OVERDATA.getCode()
                && status.getSubCode() == ThorCode.ACCOUNT_ERROR_TOKEN_OVERDATA.getSubCode()) {
            if (status.getDescription() == null || status.getDescription().length() == 0) {
                status.setDescription("您的身份已过期，需要刷新身份令牌。");
            }
            ThorLogin.getInstance().dispatchNeedRefreshToken(status);
        } else if (status.getCode() == ThorCode.ACCOUNT_ERROR_NO_ACCESS.getCode()) {
            if (status.getDescription() == null || status.getDescription().length() == 0) {
                status.setDescription("该功能暂未对子账户开放，尚无操作权限，请联系店主开通。");
            }
            ThorLogin.getInstance().dispatchNeedAccessRight(status);
        } else if (status.getCode() == ThorCode.ACCOUNT_ERROR_REAL_CERTIFY.getCode()) {
            if (status.getDescription() == null || status.getDescription().length() == 0) {
                status.setDescription("根据最新《网络安全法》要求，您的操作需要进行实名认证，请更新到最新版本。");
            }
            ThorLogin.getInstance().dispatchNeedRealCertify(status);
        } else if (status.getCode() == ThorCode.REDIRECT.getCode()) {
            if (status.getDescription() == null || status.getDescription().length() == 0) {
                status.setDescription(null);
            }
            ThorRedirect.getInstance().dispatchRedirect(thorBuilder.getScope(), thorBuilder.getName(), thorBuilder.getVersion(), status);
        }
    }

    /**
     * Uses getAdapteeManager, which throws before init; the outer catch absorbs that and any
     * reporter failure, so reporting never replaces the exception execute is about to throw.
     */
    private void report(Throwable e) {
        try {
            AdapteeManager adapteeManager = getAdapteeManager();
            if (adapteeManager != null) {
                CrashReporter crashReporter = adapteeManager.getCrashReporter();
                if (crashReporter != null) {
                    crashReporter.report(e);
                }
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Stored HTTP DNS override read in init; null means none was stored. monitor reports it as
     * abtest_httpdns, or no_ab when null.
     */
    Boolean enableHttpDNS = null;

    /**
     * Stored HTTP/2 override read in init, reported as abtest_http2 with the same null rule.
     */
    Boolean enableHttp2 = null;

    /**
     * Collects a flat map of string metrics for one call, sends it to the monitor under the event
     * name thor, and returns it for diagnostics. Every value starts from a default and is replaced
     * only from data that is present; the finally block applies the defaults again to any null, so
     * a throw part-way still gives a full map. The TreeMap keeps the keys sorted.
     */
    private Map<String, String> monitor(Request request,
                                        Response response,
                                        ThorResult<?> apiResult,
                                        ThorBuilder thorBuilder,
                                        ThorException me) {
        Map<String, String> monitorParams = null;
        String acceptEncoding = null;
        String contentEncoding = null;
        String errorCode = null;
        String subCode = null;
        String errorMessage = null;
        String errorDesc = null;
        String url = null;
        String requestSchema = "http";
        String httpStatusCode = null;
        String requestSize = "0";
        String responseSize = "-1";
        String requestTime = "0";
        String status = "0";
        String xOrigin = "thor";
        String traceId = "unknown";
        String xSchema = "unknown";
        String xEncrypt = "0";
        String protocol = "http/1.1";
        String route = "unknown";
        String proxy = "unknown";
        String tlsVersion = "unknown";
        String tlsCipherSuite = "unknown";
        String sdkV = null;
        String isHttpDns = "false";
        String httpdnsList = "";
        String httpdnsEnable = "false";
        String retryTime = "0";
        String canceledRequest = "false";
        String canceledBuilder = "false";
        String abtestHttpDns = "no_ab";
        String abtestHttp2 = "no_ab";
        try {
            // Header reads may return null; the finally block then puts in defaults, such as thor
            // for x-origin and 0 for x-encrypt.
            if (request != null) {
                xOrigin = request.getHeader("x-origin");
                xSchema = request.getHeader("x-schema");
                acceptEncoding = request.getHeader("Accept-Encoding");
                xEncrypt = request.getHeader("x-encrypt");
                CharSequence cs = request.getUrl();
                if (cs != null) {
                    url = cs.toString();
                } else {
                    // When the request or its URL is missing, the URL is rebuilt from the builder,
                    // which needs a non-null host there.
                    StringBuilder srcUrlBuilder = getUrlFromThorBuilder(thorBuilder);
                    url = srcUrlBuilder.toString();
                }
                canceledRequest = String.valueOf(request.isCanceled());
                canceledBuilder = String.valueOf(thorBuilder.isCanceled());
            } else {
                StringBuilder srcUrlBuilder = getUrlFromThorBuilder(thorBuilder);
                url = srcUrlBuilder.toString();
            }
            if (url != null) {
                if (url.startsWith("https://")) {
                    requestSchema = "https";
                }
            } else {
                requestSchema = "https";
            }
            if (response != null) {
                contentEncoding = response.getHeader("Content-Encoding");
                httpStatusCode = String.valueOf(response.getStatusCode());
                String xRequestTime = response.getHeader("x-request-time");
                String xResponseTime = response.getHeader("x-response-time");
                // request_time is x-response-time minus x-request-time, both read as longs; for
                // example 1700 and 1745 give 45, and a value that is not a number keeps 0.
                if (xRequestTime != null && xRequestTime.length() > 0
                        && xResponseTime != null && xResponseTime.length() > 0) {
                    try {
                        long t1 = Long.parseLong(xRequestTime);
                        long t2 = Long.parseLong(xResponseTime);
                        requestTime = String.valueOf(t2 - t1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                traceId = response.getHeader("x-trace-id");
                // The x-protocol header wins; when it is missing or empty the connection
                // provider's protocol is used, and http/1.1 is the final default.
                protocol = response.getHeader("x-protocol");
            }
            // These values come from the shared interceptor instance, not from this request
            // object.
            if (thorConnectionProvider != null) {
                route = thorConnectionProvider.getRoute();
                proxy = thorConnectionProvider.getProxy();
                tlsVersion = thorConnectionProvider.getTLSVersion();
                tlsCipherSuite = thorConnectionProvider.getTLSCipherSuite();
                if (protocol == null || protocol.length() == 0) {
                    protocol = thorConnectionProvider.getProtocol();
                }
            }
            if (request != null) {
                if (request.getBody() != null) {
                    requestSize = String.valueOf(request.getBody().contentLength());
                }
            }
            if (response != null) {
                if (response.getBody() != null) {
                    responseSize = String.valueOf(response.getBody().contentLength());
                }
            }
            // status is 0 whenever an exception was thrown, including a server status thrown as
            // ThorException, and 1 otherwise; on success a missing code becomes 0 and a missing
            // message becomes OK.
            if (me != null) {
                status = "0";
                errorCode = String.valueOf(me.getCode());
                subCode = String.valueOf(me.getSubCode());
                errorDesc = me.getDescription();
                errorMessage = me.getMessage();
            } else {
                status = "1";
                if (apiResult != null) {
                    ThorStatus thorStatus = apiResult.getStatus();
                    if (thorStatus != null) {
                        errorCode = String.valueOf(thorStatus.getCode());
                        subCode = String.valueOf(thorStatus.getSubCode());
                        errorDesc = thorStatus.getDescription();
                        errorMessage = thorStatus.getMessage();
                    }
                }
                if (errorCode == null || errorCode.length() == 0) {
                    errorCode = "0";
                }
                if (errorMessage == null || errorMessage.length() == 0) {
                    errorMessage = "OK";
                }
            }
            sdkV = "1.4.3";
            Dns dns = null;
            dns = adapteeManager.getDns();
            // httpdns is true only when this thread's DNS record is for getThorHost (compared
            // ignoring case, not with the builder's host) and has an address list; httpdns_enable
            // comes from the HttpDns inside a VDDns.
            if (dns != null) {
                Pair<String, List<InetAddress>> pair = adapteeManager.getDns().getThreadLocalDns();
                if (pair != null) {
                    String currentHost = getThorHost();
                    String dnsHost = pair.first;
                    if (currentHost.equalsIgnoreCase(dnsHost)) {
                        httpdnsList = pair.second != null ? pair.second.toString() : "";
                        isHttpDns = pair.second != null ? "true" : "false";
                    }
                }
                if (adapteeManager.getDns() instanceof VDDns) {
                    VDDns vdDns = (VDDns) adapteeManager.getDns();
                    VDDns.HttpDns httpdns = vdDns.getHttpDns();
                    if (httpdns != null) {
                        boolean enable = httpdns.enable();
                        httpdnsEnable = String.valueOf(enable);
                    }
                } else {
                    httpdnsEnable = "false";
                }
            }
            // The builder's retry count is shared by token refresh and HTTPS fallback, so it shows
            // whether either retry happened.
            retryTime = String.valueOf(thorBuilder.getRetryCount());
            abtestHttpDns = enableHttpDNS != null ? enableHttpDNS.toString() : "no_ab";
            abtestHttp2 = enableHttp2 != null ? enableHttp2.toString() : "no_ab";
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Map<String, String> map = new TreeMap<String, String>();
            map.put("accept-encoding", acceptEncoding != null ? acceptEncoding : "");
            map.put("content-encoding", contentEncoding != null ? contentEncoding : "");
            map.put("error_code", errorCode != null ? errorCode : "-1");
            map.put("sub_code", subCode != null ? subCode : "-1");
            map.put("error_desc", errorDesc != null ? errorDesc : "unknown");
            map.put("error_message", errorMessage != null ? errorMessage : "unknown");
            map.put("url", url != null ? url : "unknown");
            map.put("request_schema", requestSchema != null ? requestSchema : "http");
            map.put("http_status_code", httpStatusCode != null ? httpStatusCode : "-1");
            map.put("request_size", requestSize != null ? requestSize : "0");
            map.put("response_size", responseSize != null ? responseSize : "-1");
            map.put("request_time", requestTime != null ? requestTime : "0");
            map.put("status", status != null ? status : "0");
            map.put("x-origin", xOrigin != null ? xOrigin : "thor");
            map.put("x-trace-id", traceId != null ? traceId : "unknown");
            map.put("x-schema", xSchema != null ? xSchema : "unknown");
            map.put("x-encrypt", xEncrypt != null ? xEncrypt : "0");
            map.put("protocol", protocol != null ? protocol : "http/1.1");
            map.put("route", route != null ? route : "unknown");
            map.put("proxy", proxy != null ? proxy : "unknown");
            map.put("tls_version", tlsVersion != null ? tlsVersion : "unknown");
            map.put("tls_cipher_suite", tlsCipherSuite != null ? tlsCipherSuite : "unknown");
            map.put("sdk_v", sdkV != null ? sdkV : "unknown");
            map.put("httpdns", isHttpDns != null ? isHttpDns : "false");
            map.put("httpdns_enable", httpdnsEnable != null ? httpdnsEnable : "false");
            map.put("httpdns_list", httpdnsList != null ? httpdnsList : "");
            map.put("retry_time", retryTime != null ? retryTime : "0");
            map.put("canceled_request", canceledRequest != null ? canceledRequest : "false");
            map.put("canceled_builder", canceledBuilder != null ? canceledBuilder : "false");
            map.put("abtest_httpdns", abtestHttpDns != null ? abtestHttpDns : "no_ab");
            map.put("abtest_http2", abtestHttp2 != null ? abtestHttp2 : "no_ab");
            // Network and device state are read from the context at the moment of reporting, not
            // when the request was sent.
            map.put("x_network_state", ThorDetector.getNetworkDetailState(context));
            map.put("x_network_available", String.valueOf(ThorDetector.isNetworkAvailable(context)));
            map.put("x_network_blocked", String.valueOf(ThorDetector.isNetworkBlocked(context)));
            map.put("x_device_idle", String.valueOf(ThorDetector.isDeviceIdle(context)));
            map.put("x_parallel", String.valueOf(ThorDetector.isParallel(context)));
            map.put("x_hook", String.valueOf(ThorDetector.isHook(context)));
            map.put("x_emulator", String.valueOf(ThorDetector.isEmulator(context)));
            map.put("x_root", String.valueOf(ThorDetector.isRoot(context)));
            monitorParams = map;
            if (adapteeManager.getMonitor() != null) {
                adapteeManager.getMonitor().track("thor", monitorParams);
            }
        }
        return monitorParams;
    }

    private StringBuilder getUrlFromThorBuilder(ThorBuilder thorBuilder) {
        StringBuilder sb = new StringBuilder();
        String host = thorBuilder.getHost();
        if (host.startsWith("http://") || host.startsWith("https://")) {
            sb.append(thorBuilder.getHost());
        } else {
            sb.append("https://");
            sb.append(thorBuilder.getHost());
        }
        sb.append("/");
        sb.append(thorBuilder.getScope());
        sb.append("/");
        sb.append(thorBuilder.getName());
        sb.append("/");
        sb.append(thorBuilder.getVersion());
        Map<String, String> extraPathParams = thorBuilder.getExtraPathParams();
        if (extraPathParams != null && extraPathParams.size() > 0) {
            sb.append("?");
            Set<String> keySet = extraPathParams.keySet();
            for (String key : keySet) {
                sb.append(key);
                sb.append("=");
                sb.append(extraPathParams.get(key));
                sb.append("&");
            }
            // Removes the & left after the last pair.
            if (sb.charAt(sb.length() - 1) == '&') {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb;
    }

    /**
     * Resolves the result type for a callback in this order: explicit class, type token, explicit
     * type, then reflection. An anonymous subclass of a parameterized callback class, such as one
     * declared with User, yields User from its generic superclass; if the superclass is not
     * parameterized, the first type argument of the first generic interface is used. Returns null
     * when nothing applies.
     */
    private <T> Type getThorCallbackType(ThorCallback<T> cb) {
        if (cb == null) {
            return null;
        }
        if (cb.getClazz() != null) {
            return cb.getClazz();
        }
        if (cb.getTypeToken() != null) {
            return cb.getTypeToken().getType();
        }
        if (cb.getType() != null) {
            return cb.getType();
        }
        Type superClassType = cb.getClass().getGenericSuperclass();
        if (superClassType instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType) superClassType).getActualTypeArguments();
            if (actualTypeArguments != null && actualTypeArguments.length > 0) {
                return actualTypeArguments[0];
            }
        } else {
            Type[] genericInterfaces = cb.getClass().getGenericInterfaces();
            if (genericInterfaces != null && genericInterfaces.length > 0) {
                ParameterizedType firstInterFace = (ParameterizedType) genericInterfaces[0];
                Type[] actualTypeArguments = firstInterFace.getActualTypeArguments();
                if (actualTypeArguments != null && actualTypeArguments.length > 0) {
                    return actualTypeArguments[0];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first type argument of a parameterized type, so ThorResult of List of User gives
     * List of User; a plain class gives null, and the caller then falls back to the annotation's
     * type.
     */
    private Type getThorResultType(Type type) {
        if (type == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            if (actualTypeArguments != null && actualTypeArguments.length > 0) {
                return actualTypeArguments[0];
            }
        }
        return null;
    }

    public <T> Cancellable executeAPIAsync(final ThorBuilder builder, final ThorCallback<T> callback) {
        // Public asynchronous entry point; it uses the client built by init.
        return executeAsync(builder, callback);
    }

    <T> Cancellable executeAsync(final ThorBuilder builder, final ThorCallback<T> callback) {
        return executeAsync(httpClient, builder, callback);
    }

    <T> Cancellable executeAsync(final HttpClient httpClient, final ThorBuilder builder, final ThorCallback<T> callback) {
        // Tag, host and type are filled in on the calling thread before scheduling; unlike the
        // synchronous path, only a null host is replaced here, and an empty host is left for
        // generateRequestWithThorBuilder.
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        if (builder.getTag() == null || builder.getTag().length() == 0) {
            builder.setTag(
                    (builder.getHost() != null ? builder.getHost() : getThorHost()) + "/"
                            + builder.getScope() + "/"
                            + builder.getName() + "/"
                            + builder.getVersion());
        }
        if (builder.getHost() == null) {
            builder.setHost(getThorHost());
        }
        // The callback's type is used only when the builder has none, so an explicit builder type
        // wins.
        if (builder.getType() == null) {
            Type type = getThorCallbackType(callback);
            builder.setType(type);

        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancellation is checked before and after execute, so a cancel that arrives
                    // after a successful call still reaches the callback as onFailure with
                    // IO_ERROR_INTERRUPTED.
                    if (builder.isCanceled()) {
                        throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
                    }
                    ThorResult<T> apiResult = execute(httpClient, builder);
                    if (builder.isCanceled()) {
                        throw new ThorException(ThorCode.IO_ERROR_INTERRUPTED);
                    }
                    if (callback != null) {
                        // With callbackOnUI the callback is posted to the UI thread, otherwise it
                        // runs on the worker thread; in both cases onFinished runs after onSuccess
                        // even if onSuccess throws.
                        if (builder.isCallbackOnUI()) {
                            ThreadUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onSuccess(apiResult.getStatus(), apiResult.getResult());
                                    } finally {
                                        callback.onFinished();
                                    }
                                }
                            });
                        } else {
                            try {
                                callback.onSuccess(apiResult.getStatus(), apiResult.getResult());
                            } finally {
                                callback.onFinished();
                            }
                        }
                    }
                } catch (final ThorException e) {
                    // Failure callbacks follow the same threading and onFinished rule as success.
                    if (callback != null) {
                        if (builder.isCallbackOnUI()) {
                            ThreadUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onFailure(e);
                                    } finally {
                                        callback.onFinished();
                                    }
                                }
                            });
                        } else {
                            try {
                                callback.onFailure(e);
                            } finally {
                                callback.onFinished();
                            }
                        }
                    }
                } catch (final Throwable e) {
                    // Any other Throwable reaches the callback wrapped as OTHER_ERROR with the
                    // original message.
                    if (callback != null) {
                        if (builder.isCallbackOnUI()) {
                            ThreadUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onFailure(new ThorException(ThorCode.OTHER_ERROR, e.getMessage()));
                                    } finally {
                                        callback.onFinished();
                                    }
                                }
                            });
                        } else {
                            try {
                                callback.onFailure(new ThorException(ThorCode.OTHER_ERROR, e.getMessage()));
                            } finally {
                                callback.onFinished();
                            }
                        }
                    }
                }
            }
        };
        // The runnable is handed to the client; the builder itself is returned as the Cancellable
        // for this call.
        httpClient.execute(runnable);
        return builder;
    }

    /**
     * Maps the annotation's encrypt setting to a flag: GLOBAL uses the configuration, WITH_ENCRYPT
     * and WITHOUT_ENCRYPT are fixed, and null or any other value means encrypt.
     */
    private boolean getEncryptFlagFromEnum(ThorApi.Encrypt encrypt) {
        if (encrypt == null) {
            return true;
        }
        if (encrypt == ThorApi.Encrypt.GLOBAL) {
            return configuration.isEncrypt();
        }
        if (encrypt == ThorApi.Encrypt.WITH_ENCRYPT) {
            return true;
        }
        if (encrypt == ThorApi.Encrypt.WITHOUT_ENCRYPT) {
            return false;
        }
        return true;
    }

    <T> ThorResult<T> execute(Type returnType, ThorApi thorApi, Object request) throws ThorException {
        // Builds a ThorBuilder from a ThorApi annotation and runs it synchronously; returnType
        // supplies the result type through its first type argument when it is parameterized,
        // otherwise the annotation's type is used.
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        Type type = getThorResultType(returnType);
        ThorBuilder thorBuilder = ThorBuilder.newThorBuilder();
        thorBuilder.setScope(thorApi.scope()).setName(thorApi.name()).setVersion(thorApi.version());
        thorBuilder.setAuth(thorApi.auth()).setEncrypt(getEncryptFlagFromEnum(thorApi.encrypt()));
        thorBuilder.setTag(thorApi.tag()).setTimeout(thorApi.timeout());
        // An empty annotation host is replaced by getThorHost.
        thorBuilder.setRequest(request).setHost(TextUtils.isEmpty(thorApi.host()) ? getThorHost() : thorApi.host()).setType(type != null ? type : thorApi.type()).setCallbackOnUI(thorApi.callbackOnUI());
        thorBuilder.setRetryWhenHttpsFailed(thorApi.retryWhenHttpsFailed());
        //params
        String paramsStr = thorApi.params();
        // params are read as k=v pairs joined by &; any entry that does not split into exactly two
        // parts is skipped, so a=1&b&c=x=y&d= adds only a=1.
        if (paramsStr != null && paramsStr.length() > 0) {
            String[] paramArray = paramsStr.split("&");
            if (paramArray != null) {
                for (String param : paramArray) {
                    if (param != null) {
                        String[] kv = param.split("=");
                        if (kv != null && kv.length == 2) {
                            thorBuilder.addPathParam(kv[0], kv[1]);
                        }
                    }
                }
            }
        }
        //headers
        String headersStr = thorApi.headers();
        // headers follow the same k=v&k=v rule as params, with the same skipping of malformed
        // entries.
        if (headersStr != null && headersStr.length() > 0) {
            String[] headersArray = headersStr.split("&");
            if (headersArray != null) {
                for (String header : headersArray) {
                    if (header != null) {
                        String[] kv = header.split("=");
                        if (kv != null && kv.length == 2) {
                            thorBuilder.addHeader(kv[0], kv[1]);
                        }
                    }
                }
            }
        }
        return execute(thorBuilder);
    }

    <T> Cancellable executeAsync(ThorApi thorApi, Object request, ThorCallback<T> callback) {
        // Asynchronous form of the annotation path: the result type comes from the callback,
        // falling back to the annotation's type, and the call runs through executeAsync with the
        // client built by init.
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        ThorBuilder thorBuilder = ThorBuilder.newThorBuilder();
        Type type = getThorCallbackType(callback);
        thorBuilder.setScope(thorApi.scope()).setName(thorApi.name()).setVersion(thorApi.version());
        thorBuilder.setAuth(thorApi.auth()).setEncrypt(getEncryptFlagFromEnum(thorApi.encrypt()));
        thorBuilder.setTag(thorApi.tag()).setTimeout(thorApi.timeout());
        thorBuilder.setRequest(request).setHost(TextUtils.isEmpty(thorApi.host()) ? getThorHost() : thorApi.host()).setType(type != null ? type : thorApi.type()).setCallbackOnUI(thorApi.callbackOnUI());
        thorBuilder.setRetryWhenHttpsFailed(thorApi.retryWhenHttpsFailed());
        //params
        String paramsStr = thorApi.params();
        // Same k=v&k=v parsing and skipping rule as in the synchronous form.
        if (paramsStr != null && paramsStr.length() > 0) {
            String[] paramArray = paramsStr.split("&");
            if (paramArray != null) {
                for (String param : paramArray) {
                    if (param != null) {
                        String[] kv = param.split("=");
                        if (kv != null && kv.length == 2) {
                            thorBuilder.addPathParam(kv[0], kv[1]);
                        }
                    }
                }
            }
        }
        //headers
        String headersStr = thorApi.headers();
        // Same rule for headers.
        if (headersStr != null && headersStr.length() > 0) {
            String[] headersArray = headersStr.split("&");
            if (headersArray != null) {
                for (String header : headersArray) {
                    if (header != null) {
                        String[] kv = header.split("=");
                        if (kv != null && kv.length == 2) {
                            thorBuilder.addHeader(kv[0], kv[1]);
                        }
                    }
                }
            }
        }
        return executeAsync(thorBuilder, callback);
    }

    /**
     * 获取service对象
     */
    public final <T> T getService(Class<T> service) {
        // Uses the interface's own class loader.
        return getService(service.getClassLoader(), service);
    }

    /**
     * 获取service对象
     */
    public final <T> T getService(ClassLoader loader, Class<T> service) {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        // Checked before delegating, so a service object cannot be created before init.
        return ThorService.getService(loader, service);
    }

    /**
     * 根据tag取消请求
     */
    public final void cancel(String tag) {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        // Cancels by tag; by default the tag is host/scope/name/version, unless the builder or
        // annotation set its own.
        httpClient.cancel(tag);
    }

    /**
     * 取消所有任务
     */
    public final void cancelAll() {
        if (!initialized) {
            throw new IllegalStateException("you must init first");
        }
        // Cancels every call on the current client; reset calls this before destroying the client.
        httpClient.cancelAll();
    }
}
