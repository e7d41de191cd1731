/*
 * Serves as a registry of pluggable service implementations, with one mutable slot per service
 * that a setter fills and a getter returns without checks or defaults. Its only behaviour of its
 * own is logging: every log overload returns at once unless isDebug() is true, and then forwards
 * to the Logger slot if one is set. Nothing is logged until both setDebug(true) and setLogger have
 * been called. The fields are protected, so subclasses may also fill the slots directly.
 */
package com.jalnelix.android.lib.adaptee;

public class AdapteeManager {
    /**
     * Each slot stays null until its setter or a subclass assigns it, and getters return that null
     * as is, so callers must check for it.
     */
    protected Locate locate;
    protected Channel channel;
    protected Checksum checksum;
    protected Encryptor encryptor;
    protected Decryptor decryptor;
    protected Encoder encoder;
    protected Decoder decoder;
    protected Signer signer;
    protected JSONConverter jsonConverter;
    protected Login login;
    protected Monitor monitor;
    protected StatisticsProvider statisticsProvider;
    protected CrashReporter crashReporter;
    protected Zip zip;
    protected UnZip unzip;
    protected Dns dns;
    protected Logger logger;

    /**
     * Kept as a nullable Boolean so that "never set" can be told apart from false: getDebug
     * returns the raw value, while isDebug treats null as false.
     */
    protected Boolean isDebug = null;

    public Locate getLocate() {
        return locate;
    }

    public void setLocate(Locate locate) {
        this.locate = locate;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Checksum getChecksum() {
        return checksum;
    }

    public void setChecksum(Checksum checksum) {
        this.checksum = checksum;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public Decryptor getDecryptor() {
        return decryptor;
    }

    public void setDecryptor(Decryptor decryptor) {
        this.decryptor = decryptor;
    }

    public Encoder getEncoder() {
        return encoder;
    }

    public void setEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    public Decoder getDecoder() {
        return decoder;
    }

    public void setDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    public Signer getSigner() {
        return signer;
    }

    public void setSigner(Signer signer) {
        this.signer = signer;
    }

    public JSONConverter getJsonConverter() {
        return jsonConverter;
    }

    public void setJsonConverter(JSONConverter jsonConverter) {
        this.jsonConverter = jsonConverter;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    public StatisticsProvider getStatisticsProvider() {
        return statisticsProvider;
    }

    public void setStatisticsProvider(StatisticsProvider statisticsProvider) {
        this.statisticsProvider = statisticsProvider;
    }

    public CrashReporter getCrashReporter() {
        return crashReporter;
    }

    public void setCrashReporter(CrashReporter crashReporter) {
        this.crashReporter = crashReporter;
    }

    public Zip getZip() {
        return zip;
    }

    public void setZip(Zip zip) {
        this.zip = zip;
    }

    public UnZip getUnzip() {
        return unzip;
    }

    public void setUnzip(UnZip unzip) {
        this.unzip = unzip;
    }

    public Dns getDns() {
        return dns;
    }

    public void setDns(Dns dns) {
        this.dns = dns;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setDebug(Boolean debug) {
        isDebug = debug;
    }

    public Boolean getDebug(){
        return isDebug;
    }

    public boolean isDebug() {
        return isDebug != null && isDebug;
    }

    /**
     * The single-argument overloads use the fixed tag "thor" and go through the same debug and
     * logger checks.
     */
    public void log(String message) {
        this.log("thor", message);
    }

    public void log(Throwable throwable) {
        this.log("thor", throwable);
    }

    /**
     * Both guards are needed: the debug check keeps output off unless debug is enabled, and the
     * null check avoids a failure when no Logger has been registered.
     */
    public void log(String tag, String message) {
        if (!isDebug()) {
            return;
        }
        if (logger != null) {
            logger.log(tag, message);
        }
    }

    public void log(String tag, Throwable throwable) {
        if (!isDebug()) {
            return;
        }
        if (logger != null) {
            logger.log(tag, throwable);
        }
    }

    /**
     * The fixed-arity overloads pass their arguments to the Logger overload of the same shape;
     * formatting is left entirely to the Logger.
     */
    public void log(String tag, String format, Object arg) {
        if (!isDebug()) {
            return;
        }
        if (logger != null) {
            logger.log(tag, format, arg);
        }
    }

    public void log(String tag, String format, Object arg1, Object arg2) {
        if (!isDebug()) {
            return;
        }
        if (logger != null) {
            logger.log(tag, format, arg1, arg2);
        }
    }

    public void log(String tag, String format, Object arg1, Object arg2, Object arg3) {
        if (!isDebug()) {
            return;
        }
        if (logger != null) {
            logger.log(tag, format, arg1, arg2, arg3);
        }
    }

    /**
     * Java picks this varargs form only when a call does not match the one-, two- or
     * three-argument overloads above, for example with no arguments or with four or more.
     */
    public void log(String tag, String format, Object... arguments) {
        if (!isDebug()) {
            return;
        }
        if (logger != null) {
            logger.log(tag, format, arguments);
        }
    }
}
