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
     * Returns the stored Application as a Context. This is null while the field is unset.
     */
    public Context getContext(){
        return application;
    }
}
