/*
 * Robolectric shadow of Tencent's location manager (the real SDK, served): it stands in for the
 * device part only. A request is answered on the main thread from the platform's last known GPS
 * or network fix (which Robolectric's location manager holds), as a TencentLocation.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(TencentLocationManager.class)
public class ShadowTencentLocationManager {

    private static TencentLocationManager instance;
    private static Context context;
    private int coordinateType;
    private TencentLocation lastKnownLocation;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(Context ctx) {
    }

    @Implementation
    protected static synchronized TencentLocationManager getInstance(Context ctx) {
        // one manager per application (each Robolectric test has an application of its own)
        if (instance == null || context != ctx.getApplicationContext()) {
            context = ctx.getApplicationContext();
            instance = Shadow.newInstanceOf(TencentLocationManager.class);
        }
        return instance;
    }

    @Implementation
    protected int getCoordinateType() {
        return coordinateType;
    }

    @Implementation
    protected void setCoordinateType(int type) {
        coordinateType = type;
    }

    @Implementation
    protected TencentLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Answers once, from the platform's last known GPS fix or else the network one, and ignores
     * the request; the real SDK keeps calling the listener until removeUpdates. It returns 0 even
     * when no fix was found.
     */
    @Implementation
    protected int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        final TencentLocation location = fix == null ? null : from(fix);
        if (location != null) {
            lastKnownLocation = location;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onLocationChanged(location, location == null ? 404 : 0, location == null ? "no fix" : "OK"));
        return 0;
    }

    /**
     * Does nothing, so a callback already posted by requestLocationUpdates still arrives.
     */
    @Implementation
    protected void removeUpdates(TencentLocationListener listener) {
    }

    /**
     * Only latitude, longitude, altitude, accuracy, provider, time and toString come from the fix;
     * any other call gets 0 or null.
     */
    private static TencentLocation from(final Location fix) {
        return (TencentLocation) Proxy.newProxyInstance(TencentLocation.class.getClassLoader(),
                new Class<?>[]{TencentLocation.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLatitude":
                            return fix.getLatitude();
                        case "getLongitude":
                            return fix.getLongitude();
                        case "getAltitude":
                            return fix.getAltitude();
                        case "getAccuracy":
                            return fix.getAccuracy();
                        case "getProvider":
                            return fix.getProvider();
                        case "getTime":
                            return fix.getTime();
                        case "toString":
                            return "TencentLocation" + fix;
                        default:
                            return zeroOf(method.getReturnType());
                    }
                });
    }

    private static Object zeroOf(Class<?> type) {
        if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        }
        return null;
    }
}
