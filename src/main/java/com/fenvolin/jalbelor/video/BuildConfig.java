package com.fenvolin.jalbelor.video;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenvolin.jalbelor.video";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "9.7.5.6-armeabi-v8a-SNAPSHOT";
    // Fields from default config.
    public static final String isOEM = "true";
}
