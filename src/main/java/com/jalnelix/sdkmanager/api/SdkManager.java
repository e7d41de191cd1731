package com.jalnelix.sdkmanager.api;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SdkManager {

    /**
     * Created eagerly at class load. getInstance always returns this same object.
     */
    private static final SdkManager instance = new SdkManager();

    private HashMap<String, Object> objectCache = new HashMap<>();
    private HashMap<String, Boolean> flagCache = new HashMap<>();
    private List<String> names = new ArrayList<>();

    private SdkManager(){
    }

    public static SdkManager getInstance(){
        return instance;
    }



    private byte[] lock = new byte[0];

    private Application application;

    /**
     * No logger is ever set, so the logger is the silent one.
     */
    private static final ILogger SILENT_LOGGER = new ILogger() {
        @Override
        public void d(String message) {
        }

        @Override
        public void e(String message) {
        }
    };

    public ILogger getLogger() {
        return SILENT_LOGGER;
    }

    /**
     * Set by the plug-in's start; read by the SDKs it starts (the player's initializer).
     */
    public void setContext(Application application) {
        this.application = application;
    }

    /**
     * Returns the stored Application as a Context. This is null while the field is unset.
     */
    public Context getContext(){
        return application;
    }
}
