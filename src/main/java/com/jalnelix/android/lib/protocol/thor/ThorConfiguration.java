/*
 * Carries a fixed set of client settings: numeric modes, on/off flags, the target host,
 * application credentials and keys, and four callback objects for account errors, redirects, APK
 * data and diagnostics. Values are collected on a Builder obtained from newBuilder(), whose
 * setters each store one value and return the same builder so calls can be chained. build() then
 * copies every builder field into a new configuration. The configuration offers only getters, so
 * no shown code changes an instance after it is built, while the builder stays usable for building
 * more.
 */
package com.jalnelix.android.lib.protocol.thor;

public final class ThorConfiguration {
    private boolean debug;
    private int env;
    private int channel;
    private int json;
    private int login;
    private int apm;
    private int locate;
    private boolean httpdns;
    private boolean disableH2;
    private String host;
    private String appId;
    private String appAlias;
    private String appKey;
    private String appSecret;
    private String encryptKey;
    private String hashKey;
    private boolean encrypt;
    private ThorAccountErrorHandler accountHandler;
    private ThorRedirectHandler redirectHandler;
    private ThorApkProvider apkProvider;
    private ThorDiagnosticsHandler diagnosticsHandler;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only Builder.build() reaches this constructor. It copies the builder field by field, so a
     * new setting must be added to both classes and copied here. Without the copy, its getter
     * would silently return the Java default (false, 0 or null) instead of the builder value.
     */
    private ThorConfiguration(Builder builder) {
        this.env = builder.env;
        this.channel = builder.channel;
        this.json = builder.json;
        this.debug = builder.debug;
        this.login = builder.login;
        this.apm = builder.apm;
        this.locate = builder.locate;
        this.httpdns = builder.httpdns;
        this.disableH2 = builder.disableH2;
        this.host = builder.host;
        this.appId = builder.appId;
        this.appAlias = builder.appAlias;
        this.appKey = builder.appKey;
        this.appSecret = builder.appSecret;
        this.encryptKey = builder.encryptKey;
        this.hashKey = builder.hashKey;
        this.encrypt = builder.encrypt;
        this.accountHandler = builder.accountHandler;
        this.redirectHandler = builder.redirectHandler;
        this.apkProvider = builder.apkProvider;
        this.diagnosticsHandler = builder.diagnosticsHandler;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getEnv() {
        return env;
    }

    public int getChannel() {
        return channel;
    }

    public int getJson() {
        return json;
    }

    public int getLogin() {
        return login;
    }

    public int getApm() {
        return apm;
    }

    public int getLocate() {
        return locate;
    }

    public boolean isHttpdns() {
        return httpdns;
    }

    public boolean isDisableH2() {
        return disableH2;
    }

    /**
     * The server to send requests to; null or empty: the host of the environment (env).
     */
    public String getHost() {
        return host;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppAlias() {
        return appAlias;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public String getHashKey() {
        return hashKey;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public ThorAccountErrorHandler getAccountHandler() {
        return accountHandler;
    }

    public ThorRedirectHandler getRedirectHandler() {
        return redirectHandler;
    }

    public ThorApkProvider getApkProvider() {
        return apkProvider;
    }

    public ThorDiagnosticsHandler getDiagnosticsHandler() {
        return diagnosticsHandler;
    }

    /**
     * Collects settings before a configuration exists. No setter and not build() checks its input,
     * so null strings, null handlers and any int value pass through unchanged.
     */
    public static final class Builder {
        private boolean debug = false;
        /**
         * These numeric defaults apply when the matching setter is never called. The shown code
         * gives the numbers no meaning and checks no range for env, channel, json, login, apm or
         * locate.
         */
        private int env = 3;
        private int channel = 1;
        private int json = 1;
        private int login = 2;
        private int apm = 2;
        private int locate = 1;
        /**
         * HTTP DNS and encryption start enabled, while debug and the HTTP/2 switch start off. A
         * caller must pass false explicitly to turn the first two off.
         */
        private boolean httpdns = true;
        private boolean disableH2 = false;
        /**
         * Strings and handlers have no default and stay null unless set. Consumers of the built
         * configuration therefore see null for anything the caller skipped.
         */
        private String host;
        private String appId;
        private String appAlias;
        private String appKey;
        private String appSecret;
        private String encryptKey;
        private String hashKey;
        private boolean encrypt = true;
        private ThorAccountErrorHandler accountHandler;
        private ThorRedirectHandler redirectHandler;
        private ThorApkProvider apkProvider;
        private ThorDiagnosticsHandler diagnosticsHandler;

        /**
         * Private, so newBuilder() is the only way to obtain a builder.
         */
        private Builder() {

        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Stored as given, with no trimming or format check. A later call replaces the earlier
         * value, as with every setter here.
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appAlias(String appAlias) {
            this.appAlias = appAlias;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder encryptKey(String encryptKey) {
            this.encryptKey = encryptKey;
            return this;
        }

        public Builder hashKey(String hashKey) {
            this.hashKey = hashKey;
            return this;
        }

        public Builder encrypt(boolean encrypt) {
            this.encrypt = encrypt;
            return this;
        }

        public Builder env(int env) {
            this.env = env;
            return this;
        }

        public Builder channel(int channel) {
            this.channel = channel;
            return this;
        }

        public Builder json(int json) {
            this.json = json;
            return this;
        }

        public Builder login(int login) {
            this.login = login;
            return this;
        }

        public Builder apm(int apm) {
            this.apm = apm;
            return this;
        }

        public Builder locate(int locate) {
            this.locate = locate;
            return this;
        }

        public Builder httpdns(boolean httpdns) {
            this.httpdns = httpdns;
            return this;
        }

        public Builder disableH2(boolean disableH2) {
            this.disableH2 = disableH2;
            return this;
        }

        public Builder accountHandler(ThorAccountErrorHandler accountHandler) {
            this.accountHandler = accountHandler;
            return this;
        }

        public Builder redirectHandler(ThorRedirectHandler redirectHandler) {
            this.redirectHandler = redirectHandler;
            return this;
        }

        public Builder apkProvider(ThorApkProvider apkProvider) {
            this.apkProvider = apkProvider;
            return this;
        }

        public Builder diagnosticsHandler(ThorDiagnosticsHandler diagnosticsHandler) {
            this.diagnosticsHandler = diagnosticsHandler;
            return this;
        }

        /**
         * Each call makes a fresh configuration from the builder's current values. For example,
         * env(1).build() followed by env(2).build() yields two instances, with getEnv() returning
         * 1 and 2. The ints and booleans are copied, so later setter calls never alter a
         * configuration already built. The handler and provider objects are shared by reference
         * between the builder and every configuration built from it.
         */
        public ThorConfiguration build() {
            return new ThorConfiguration(this);
        }
    }
}
