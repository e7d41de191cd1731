/*
 * Stand-in for the host app's framework (com.qualator.framework, not in the repo), only the members
 * the plug-in needs so far: the services the host hands out by name (service) and the
 * application context (appContext). The host's start (HostServices) fills them in.
 */
package com.qualator.framework;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Framework {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static volatile Context appContext;

    private Framework() {
    }

    /** The service the host registered under name, or null. */
    public static Object service(String name) {
        return SERVICES.get(name);
    }

    public static Context appContext() {
        return appContext;
    }

    static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    static void attach(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
