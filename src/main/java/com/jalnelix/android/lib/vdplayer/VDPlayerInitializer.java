/*
 * Wires the player into the app at startup: init stores the default view config, loads an IPreload
 * implementation by class name on a background thread, adds a navigation listener, loads and
 * watches the cloud config, and tracks activities. Before each navigation the listener clears
 * Statistic, records the click time and video url from the intent, and asks iPreload to preload.
 * Cloud config JSON goes through updateConfig into sNeedPreload, the preloader's cache sizes and
 * CloudConfig. iPreload is assigned asynchronously, so navigations or config updates that arrive
 * before it is set skip preloading and the size settings. unInit removes the navigation and config
 * listeners.
 */
package com.jalnelix.android.lib.vdplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.lib.vdplayer.utils.CloudConfig;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.sdkmanager.api.SdkManager;
import com.qualator.configcenter.ConfigCenter;
import com.qualator.configcenter.OnValueLoadedListener;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VDPlayerInitializer {
    private static final String TAG = "VDPlayerInitializer";

    /**
     * Null until the background load in init succeeds, and it stays null if that load fails; every
     * use below checks for null first.
     */
    static IPreload iPreload;
    private static ConfigCenter.OnConfigChangedListener sPreLoadSizeConfig;
    private static ConfigCenter.OnConfigChangedListener sConfigListener;
    /**
     * Rewritten on every updateConfig: true unless the config sets player_close_preload to true.
     */
    static boolean sNeedPreload = true;
    /**
     * Weak, so this static field does not keep an activity alive. It is replaced on each create
     * and resume, and get() can return null once the activity is collected.
     */
    public static WeakReference<Activity> activityWeakReference;
    /**
     * Simple class name of the most recently created activity; resuming an older activity does not
     * change it.
     */
    public static String curPage;

    private static final String CONFIG_PLAYER_SDK = "playerSDKConfig";// all config data

    // sub-key config for player, can support
    private static final String CONFIG_CLOSE_PRELOAD = "player_close_preload";// close preload: true or false
    /**
     * Both cache sizes are given in KB in the config and are multiplied by 1024 before they reach
     * the preloader.
     */
    private static final String CONFIG_CACHE_SIZE = "player_preload_cache_size";// preload cache size, KB
    private static final String CONFIG_IDLE_CACHE_SIZE = "player_preload_idle_cache_size";// preload cache size, KB
    private static final String CONFIG_RELEASE_ASYNC = "player_release_async";// release player async
    private static final String CONFIG_PRELOAD_MEDIA_PAGE = "preload_media_player_pages"; // preload for pages


    /**
     * Each call builds and adds a new navigation listener and overwrites sNavPreprocessor, so
     * after repeated calls unInit removes only the last listener.
     */
    public static void init(VDVideoView.Config vdVideoConfig) {
        Log.i(TAG, " init start ");
        VDVideoView.Config.setDefault(vdVideoConfig);
        // initialize preload task and bind nav
        // the exo IPreload instance is created by Class.forName off the main thread
        VExecutorManager.INSTANCE.newThread().submit(new Runnable() {
            @Override
            public void run() {
                // A missing, inaccessible or non-instantiable class is printed and leaves iPreload
                // null, so preloading is skipped until a later init succeeds.
                try {
                    iPreload = (IPreload) Class.forName("com.jalnelix.android.lib.vdplayer.exo.ExoPreload").newInstance();
                    Log.i(TAG, " new IPrelaod instance: " + iPreload);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        });
        // Returns true on every path; errors from statistic or from preloading are caught and
        // printed, so they never escape into the navigation call.
        sNavPreprocessor = new Nav.NavListener() {
            @Override
            public boolean beforeNavTo(Intent intent) {
                if (DebugConfig.isDebug()) {
                    Log.i(TAG, " nav to intent: " + intent);
                }
                if (DebugConfig.needOpenStack()) {
                    new Exception().printStackTrace();
                }
                try {
                    // Cleared first so only this navigation's click time remains; getClickTime for
                    // an earlier url then returns 0.
                    Statistic.clear();
                    statistic(intent);
                    // Preloads only when the reflective load has finished, the cloud config has
                    // not closed preload, and the debug switch does not block it.
                    if (iPreload != null && sNeedPreload && !DebugConfig.debugClosePreloadData()) {
                        iPreload.preloadWithIntent(intent, SdkManager.getInstance().getContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        };
        Nav.addListener(sNavPreprocessor);
        listenConfig();
        listenLifeCycle();
    }

    private static Nav.NavListener sNavPreprocessor;

    private static void listenLifeCycle() {
        // Callbacks are registered only when the SDK context is the Application itself; with any
        // other context curPage and activityWeakReference stay null.
        if (SdkManager.getInstance().getContext() instanceof Application) {
            ((Application) SdkManager.getInstance().getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    if (null != activity) {
                        curPage = activity.getClass().getSimpleName();
                        Log.i(TAG, " current page: " + curPage);
                        activityWeakReference = new WeakReference<>(activity);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Resuming refreshes the reference, so after returning from another screen it
                    // points to the foreground activity again.
                    activityWeakReference = new WeakReference<>(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
    }

    /**
     * updateConfig is fed from two paths: the first asynchronous load, where an empty value is
     * ignored, and later change events, which are kept only for the CONFIG_PLAYER_SDK key with a
     * String value.
     */
    private static void listenConfig() {
        // initialize config
        ConfigCenter.getInstance().getConfig(SdkManager.getInstance().getContext(), CONFIG_PLAYER_SDK, String.class, new OnValueLoadedListener<String>() {

            @Override
            public void onValueLoaded(String value) {
                if (DebugConfig.isDebug()) {
                    Log.i(TAG, " get config value: " + value);
                }
                if (!TextUtils.isEmpty(value)) {
                    updateConfig(value);
                }
            }
        });
        // listen config cloud change
        sConfigListener = new ConfigCenter.OnConfigChangedListener() {

            @Override
            public void configChanged(String key, Object value) {
                if (DebugConfig.isDebug()) {
                    Log.i(TAG, " cloud config update key: " + key + " value: " + value);
                }
                if (CONFIG_PLAYER_SDK.equals(key) && value instanceof String) {
                    updateConfig((String) value);
                }
            }
        };
        ConfigCenter.getInstance().addConfigChangedListener(SdkManager.getInstance().getContext(), CONFIG_PLAYER_SDK, sConfigListener);

    }


    /**
     * Applies the whole JSON object on each call. Malformed JSON fails in the constructor before
     * anything changes, since the opt getters do not throw. Absent keys fall back: booleans become
     * false, so sNeedPreload turns true and async release turns off; sizes read as 0, which keeps
     * the preloader's previous sizes; the preload pages list is emptied.
     */
    private static void updateConfig(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            boolean closePreLoad = jsonObject.optBoolean(CONFIG_CLOSE_PRELOAD);
            if (closePreLoad) {
                sNeedPreload = false;
            } else {
                sNeedPreload = true;
            }

            int cacheSize = jsonObject.optInt(CONFIG_CACHE_SIZE);
            Log.i(TAG, " cloud config cache: " + cacheSize);
            // Example: a cacheSize of 512 passes 524288 bytes; a value of 0, a negative value or
            // an absent key skips the call.
            if (cacheSize > 0 && iPreload != null) {
                iPreload.setPreloadSize(cacheSize * 1024);
            }

            int idleCacheSize = jsonObject.optInt(CONFIG_IDLE_CACHE_SIZE);
            Log.i(TAG, " cloud config idle cache: " + idleCacheSize);
            if (idleCacheSize > 0 && iPreload != null) {
                iPreload.setIdlePreloadSize(idleCacheSize * 1024);
            }
            // Absent or unparsable values give false, so a later config without this key resets
            // it.
            boolean useDefaultController = jsonObject.optBoolean("player_use_default_control", false);
            CloudConfig.getInstance().putConfig("player_use_default_control", useDefaultController);

            // 1500 ms is used when the key is absent; the key written with a leading space is
            // still read.
            int bufferMs = jsonObject.optInt("player_play_buffed_ms", jsonObject.optInt(" player_play_buffed_ms", CloudConfig.DEFAULT_BUFFERED_PLAY_MS));
            CloudConfig.getInstance().putConfig(" player_play_buffed_ms", bufferMs);

            // optBoolean without a fallback returns false when the key is absent.
            boolean releaseAsync = jsonObject.optBoolean(CONFIG_RELEASE_ASYNC);
            CloudConfig.getInstance().setReleaseAsync(releaseAsync);

            // media player pages configure
            JSONArray jsonArray = jsonObject.optJSONArray(CONFIG_PRELOAD_MEDIA_PAGE);
            Log.i(TAG, " json array: " + jsonArray);
            // Cleared before refilling so the list reflects only the latest config; empty entries
            // are skipped, so ["A", "", "B"] leaves A and B.
            CloudConfig.getInstance().getPreloadPlayerPages().clear();
            if (jsonArray != null) {
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    String page = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(page)) {
                        CloudConfig.getInstance().getPreloadPlayerPages().add(page);
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the listeners that init registered; the lifecycle callbacks, iPreload and the
     * other static fields keep their values.
     */
    public static void unInit() {
        if (sNavPreprocessor != null) {
            Nav.removeListener(sNavPreprocessor);
        }
        if (sConfigListener != null) {
            ConfigCenter.getInstance().removeConfigChangedListener(SdkManager.getInstance().getContext(), sConfigListener);
        }
        if (sPreLoadSizeConfig != null) {
            ConfigCenter.getInstance().removeConfigChangedListener(SdkManager.getInstance().getContext(), sPreLoadSizeConfig);
        }
    }

    private static void statistic(Intent intent) {
        if (intent == null) {
            return;
        }
        String clickTime = intent.getStringExtra(Statistic.KEY_CLICK_TIME);
        if (TextUtils.isEmpty(clickTime) && intent.getData() != null && !intent.getData().isOpaque()) {
            clickTime = intent.getData().getQueryParameter(Statistic.KEY_CLICK_TIME);
        }
        String url = intent.getStringExtra("videoUrl");
        if (TextUtils.isEmpty(url) && intent.getData() != null && !intent.getData().isOpaque()) {
            url = intent.getData().getQueryParameter("videoUrl");
        }
        if (!TextUtils.isEmpty(clickTime)) {
            try {
                // A non-numeric clickTime throws here and is caught with nothing stored, so
                // getClickTime returns 0 for this navigation.
                long clickTimestamp = Long.parseLong(clickTime);
                if (!TextUtils.isEmpty(url)) {
                    Statistic.put(url, Statistic.KEY_CLICK_TIME, clickTimestamp);
                } else {
                    Statistic.put(Statistic.DEFAULT_URL, Statistic.KEY_CLICK_TIME, clickTimestamp);
                }
                if (DebugConfig.isDebug()) {
                    // The difference is meaningful only when the extra holds an elapsedRealtime
                    // value, the same clock that the fallback below uses.
                    Log.i(TAG, " preloadWithIntent click to preload consume time: " + (SystemClock.elapsedRealtime() - clickTimestamp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Without a click time, the time of this navigation is recorded instead, under the url
            // or under DEFAULT_URL.
            Log.i(TAG, " put default click time");
            if (TextUtils.isEmpty(url)) {
                Statistic.put(Statistic.DEFAULT_URL, Statistic.KEY_CLICK_TIME, SystemClock.elapsedRealtime());
            } else {
                Statistic.put(url, Statistic.KEY_CLICK_TIME, SystemClock.elapsedRealtime());
            }
        }
    }
}
