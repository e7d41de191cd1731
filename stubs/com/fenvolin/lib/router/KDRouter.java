/*
 * Stand-in for the host's router (com.fenvolin.lib.router, not in the repo). A page name is an
 * action of an activity's intent-filter in the plug-in's manifest; a service name is the name of an
 * application meta-data whose value is the IRouteService class. The page's result comes back to
 * the route callback when the page finishes (BaseCompatActivity hands it to deliverResult).
 */
package com.fenvolin.lib.router;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.fenvolin.lib.router.service.IRouteService;
import com.fenvolin.nav.Nav;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class KDRouter {

    private static final String TAG = "KDRouter";
    /** The extra that ties a started page to its route call. */
    private static final String ROUTE_ID = "_kdrouter_route_id";
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<Integer, Pending> PENDING = new ConcurrentHashMap<>();

    private static final IRouteResultCallback NO_CALLBACK = new IRouteResultCallback() {
        @Override
        public void onResult(RouteIntent intent, int resultCode, Bundle data) {
        }

        @Override
        public void onException(RouteIntent intent, Exception e) {
            Log.w(TAG, "route " + intent + " failed", e);
        }
    };

    private final String name;
    private final boolean page;
    private final Bundle extras = new Bundle();
    private IRouteResultCallback callback = NO_CALLBACK;

    private KDRouter(String name, boolean page) {
        this.name = name;
        this.page = page;
    }

    public static KDRouter activity(String page) {
        return new KDRouter(page, true);
    }

    public static KDRouter service(String name) {
        return new KDRouter(name, false);
    }

    public KDRouter putExtras(Bundle bundle) {
        if (bundle != null) {
            extras.putAll(bundle);
        }
        return this;
    }

    public KDRouter putExtra(String key, int value) {
        extras.putInt(key, value);
        return this;
    }

    public KDRouter setCallback(IRouteResultCallback callback) {
        this.callback = callback != null ? callback : NO_CALLBACK;
        return this;
    }

    public void action(Context context) {
        action(context, -1);
    }

    public void action(Context context, int requestCode) {
        RouteIntent routeIntent = new RouteIntent(name, new Bundle(extras), requestCode);
        try {
            if (page) {
                openPage(context, routeIntent, requestCode);
            } else {
                callService(context, routeIntent);
            }
        } catch (Exception e) {
            callback.onException(routeIntent, e);
        }
    }

    private void openPage(Context context, RouteIntent routeIntent, int requestCode) {
        Intent intent = new Intent(name).setPackage(context.getPackageName());
        android.content.pm.ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new ActivityNotFoundException("no page " + name);
        }
        ActivityInfo activity = info.activityInfo;
        intent.setClassName(activity.packageName, activity.name).putExtras(routeIntent.getExtras());
        int id = NEXT_ID.incrementAndGet();
        intent.putExtra(ROUTE_ID, id);
        if (!Nav.beforeNavTo(intent)) {
            return;
        }
        PENDING.put(id, new Pending(routeIntent, callback));
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void callService(Context context, RouteIntent routeIntent) throws Exception {
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String className = metaData != null ? metaData.getString(name) : null;
        if (className == null) {
            throw new ClassNotFoundException("no route service " + name);
        }
        IRouteService service = (IRouteService) Class.forName(className).getDeclaredConstructor().newInstance();
        service.process(context, routeIntent, callback);
    }

    /**
     * The host's part when a page that the router opened finishes: its result goes to the route
     * callback, once.
     */
    public static void deliverResult(Activity page, int resultCode, Intent data) {
        Pending pending = PENDING.remove(page.getIntent().getIntExtra(ROUTE_ID, 0));
        if (pending != null) {
            pending.callback.onResult(pending.routeIntent, resultCode, data != null ? data.getExtras() : null);
        }
    }

    private static final class Pending {
        final RouteIntent routeIntent;
        final IRouteResultCallback callback;

        Pending(RouteIntent routeIntent, IRouteResultCallback callback) {
            this.routeIntent = routeIntent;
            this.callback = callback;
        }
    }
}
