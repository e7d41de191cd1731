/*
 * Provides a Locate backed by the Tencent location SDK that answers from a position cached in
 * SharedPreferences rather than waiting for a fix. The first locate() call creates a GpsManager
 * and posts a one-shot update request to the main thread; when the SDK reports, the listener saves
 * longitude, latitude and altitude as JSON with a save time, and locate() reads that record back.
 * GpsManager's mIsLocating flag keeps overlapping requests from starting, and the LocationCallback
 * here only logs the outcome. Until a fix has been saved, locate() returns null.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;
import com.jalnelix.android.lib.adaptee.Locate;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TencentLocate implements Locate {

    /**
     * One Location is filled in and returned by every locate() call, so callers receive the same
     * instance each time.
     */
    private Location location = new Location();

    private Context mContext;

    private GpsManager gpsManager;

    public TencentLocate(Context context) {
        // Referencing the SDK class literal makes a missing location SDK fail here with a hint,
        // not later inside locate().
        try {
            // noinspection UnusedDeclaration
            final Class<TencentLocationManager> clazz = TencentLocationManager.class;
        } catch (NoClassDefFoundError err) {
            throw new NoClassDefFoundError("please compile tencent location sdk");
        }
        mContext = context;
    }

    @Override
    public Location locate() {
        // With neither the GPS nor the network provider on, no request is made and the cache is
        // not read.
        if (!GpsManager.isEnable(mContext)) {
            Log.e("location", "disable");
            return null;
        }

        // Double-checked under the class lock so only the first call creates the manager and posts
        // its request; later calls only read the cache.
        if (gpsManager == null) {
            synchronized (TencentLocate.class) {
                if (gpsManager == null) {
                    this.gpsManager = new GpsManager(mContext, new LocationCallback());
                    // Posting to the main looper rather than running inline means locate() returns
                    // before any fix arrives.
                    new Handler(Looper.getMainLooper()).post(new LocateRunnable(gpsManager));
                }
            }
        }

        // Reads whatever the listener last saved, which persists across app runs; on the first
        // call it predates the request just posted.
        GpsManager.LastKnownLocation lastKnownLocation = GpsManager.getLastKnownLocation(mContext);
        if (lastKnownLocation == null) {
            return null;
        }
        // Coordinates are stored as strings through String.valueOf, so 30.5 becomes "30.5".
        location.setAltitude(String.valueOf(lastKnownLocation.altitude));
        location.setLatitude(String.valueOf(lastKnownLocation.latitude));
        location.setLongitude(String.valueOf(lastKnownLocation.longitude));
        return location;
    }

    /**
     * Runs on the main thread: switches the SDK to GCJ02 coordinates, then asks for one update
     * with a 3000 ms interval and a 50 distance threshold, which the listener uses to decide
     * whether the position changed.
     */
    static class LocateRunnable implements Runnable {

        GpsManager gpsManager;

        LocateRunnable(GpsManager gpsManager) {
            this.gpsManager = gpsManager;
        }

        @Override
        public void run() {
            if (gpsManager == null) {
                return;
            }
            // The coordinate type is changed only when the SDK's current type differs from GCJ02.
            GpsManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02, gpsManager.mContext);
            gpsManager.requestLocation(3000, 50);
        }
    }

    /**
     * Logs both outcomes only; isChanged is not used.
     */
    static class LocationCallback implements GpsManager.LocationCallback {
        @Override
        public void onSuccess(TencentLocation tencentLocation, boolean isChanged) {
            Log.e("location", String.format("onSuccess %s", tencentLocation));
        }

        @Override
        public void onFail(String msg) {
            Log.e("location", String.format("onFail ms %s", msg));
        }
    }

    /**
     * Wraps TencentLocationManager for single-shot requests: requestLocation registers the
     * listener, the listener unregisters itself on its first callback, and successful fixes are
     * written to the thor_gps preferences file that getLastKnownLocation reads.
     */
    static class GpsManager {
        private static final String TAG = "GpsManager";
        private Context mContext;
        private LocationListener mLocationListener;
        /**
         * The SDK's own last fix, captured when a request starts and compared with the new fix to
         * set isLocationChanged.
         */
        private TencentLocation mLastKnownLocation;
        private long mTimeInterval;
        private int mDisInterval;
        /**
         * True between a request starting and its first callback, a stop or a failed registration;
         * while true, requestLocation returns at once.
         */
        private volatile boolean mIsLocating;
        private LocationCallback mLocationCallback;

        private static final String SHARE_PREFERENCES_FILE_NAME = "thor_gps";
        private static final String SHARE_PREFERENCES_KEY_LOCATION_INFO = "gps_info";
        private static final String SHARE_PREFERENCES_KEY_LOCATION_LAST_TIME = "gps_last_time";

        public interface LocationCallback {
            public void onSuccess(TencentLocation location, boolean isLocationChanged);

            public void onFail(String reason);
        }

        public GpsManager(Context context, LocationCallback callback) {
            // Keeps the application context so this long-lived manager does not hold on to an
            // Activity.
            this.mContext = context.getApplicationContext();
            mLocationCallback = callback;
            mLocationListener = new LocationListener();
        }

        public static boolean isEnable(Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        /**
         * Returns null when nothing is stored or the stored text is not valid JSON; a stored
         * object missing a field reads it as 0.0, and only the three coordinates are filled.
         */
        public static LastKnownLocation getLastKnownLocation(Context context) {
            LastKnownLocation lastKnownLocation = null;
            try {
                SharedPreferences sp = context.getSharedPreferences(SHARE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                String info = sp.getString(SHARE_PREFERENCES_KEY_LOCATION_INFO, null);
                if (!TextUtils.isEmpty(info)) {
                    JSONObject jsonObject = new JSONObject(info);
                    lastKnownLocation = new LastKnownLocation();
                    lastKnownLocation.longitude = jsonObject.optDouble("longitude", 0D);
                    lastKnownLocation.latitude = jsonObject.optDouble("latitude", 0D);
                    lastKnownLocation.altitude = jsonObject.optDouble("altitude", 0D);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lastKnownLocation;
        }

        public boolean isLocating() {
            return mIsLocating;
        }

        public void requestLocation(long interval, int distance) {
            // 内部再加一层防重
            if (isLocating()) {
                return;
            }
            // The flag is set before the SDK call so a second call arriving during registration
            // returns early.
            mIsLocating = true;
            mTimeInterval = interval;
            mDisInterval = distance;
            try {
                TencentLocationManager manager = TencentLocationManager.getInstance(mContext);
                // Snapshot taken before the update so the listener can compare old and new
                // positions.
                mLastKnownLocation = manager.getLastKnownLocation();
                TencentLocationRequest request = TencentLocationRequest.create();
                request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
                manager.requestLocationUpdates(request, mLocationListener);
            } catch (Throwable e) {
                e.printStackTrace();
                mIsLocating = false;
                if (mLocationCallback != null) {
                    mLocationCallback.onFail(e.getMessage());
                }
            }
        }

        public void stopLocation(Context context) {
            try {
                if (mLocationListener != null) {
                    TencentLocationManager.getInstance(context).removeUpdates(mLocationListener);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The flag is cleared even when removing the listener throws.
            mIsLocating = false;
        }

        /**
         * SDK errors are printed and swallowed, leaving the coordinate type as it was and letting
         * the request go ahead.
         */
        public static void setCoordinateType(int type, Context context) {
            try {
                TencentLocationManager locationManager = TencentLocationManager.getInstance(context);
                if (locationManager.getCoordinateType() != type) {
                    locationManager.setCoordinateType(type);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private class LocationListener implements TencentLocationListener {

            @Override
            public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
                try {
                    // Removing itself first makes each request one-shot: no further updates arrive
                    // until requestLocation is called again.
                    TencentLocationManager.getInstance(mContext).removeUpdates(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                mIsLocating = false;
                if (tencentLocation == null) {
                    if (mLocationCallback != null) {
                        mLocationCallback.onFail("location == null");
                    }
                    return;
                }
                // Only ERROR_OK counts as success. Any other code passes reason to onFail, and
                // nothing is saved.
                if (error == TencentLocation.ERROR_OK) {
                    SharedPreferences sp = mContext.getSharedPreferences(SHARE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                    long lastLocationSaveTime = sp.getLong(SHARE_PREFERENCES_KEY_LOCATION_LAST_TIME, 0L);
                    boolean isLocationChanged = true;
                    // The fix counts as unchanged only when all three hold: an earlier SDK fix
                    // exists, the last save is younger than mTimeInterval ms, and the distance is
                    // below mDisInterval. With 3000 and 50, a save 1000 ms ago and a move of 20
                    // gives false; a save 4000 ms ago gives true whatever the distance.
                    if (mLastKnownLocation != null
                        && System.currentTimeMillis() - lastLocationSaveTime < mTimeInterval
                        && TencentLocationUtils.distanceBetween(mLastKnownLocation, tencentLocation) < mDisInterval) {
                        isLocationChanged = false;
                    }
                    double longitute = tencentLocation.getLongitude();
                    double latitude = tencentLocation.getLatitude();
                    double altitude = tencentLocation.getAltitude();
                    double accuracy = tencentLocation.getAccuracy();
                    String nation = tencentLocation.getNation();
                    String province = tencentLocation.getProvince();
                    String city = tencentLocation.getCity();
                    String cityCode = tencentLocation.getCityCode();
                    String district = tencentLocation.getDistrict();
                    String town = tencentLocation.getTown();
                    String village = tencentLocation.getVillage();
                    String street = tencentLocation.getStreet();
                    String streetNo = tencentLocation.getStreetNo();
                    String address = tencentLocation.getAddress();
                    // Only longitude, latitude and altitude go into the stored JSON, matching the
                    // three fields getLastKnownLocation reads back.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("longitude", longitute);
                        jsonObject.put("latitude",  latitude);
                        jsonObject.put("altitude",  altitude);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    sp.edit()
                        .putString(SHARE_PREFERENCES_KEY_LOCATION_INFO, jsonObject.toString()).apply();
                    // This save time is what the interval check above compares against on the next
                    // fix.
                    sp.edit().putLong(SHARE_PREFERENCES_KEY_LOCATION_LAST_TIME, System.currentTimeMillis()).apply();
                    Log.d(TAG, "Location OK! longitute:" + longitute
                        + ", latitude:" + latitude
                        + ", altitude：" + altitude);
                    if (mLocationCallback != null) {
                        mLocationCallback.onSuccess(tencentLocation, isLocationChanged);
                    }
                } else {
                    Log.d(TAG, "Location FAILED!");
                    if (mLocationCallback != null) {
                        mLocationCallback.onFail(reason);
                    }
                }
            }

            @Override
            public void onStatusUpdate(String name, int status, String desc) {
                // ignore
            }
        }

        /**
         * When built by getLastKnownLocation only the three coordinates are set; accuracy stays
         * 0.0 and the text fields stay null.
         */
        public static class LastKnownLocation implements Serializable {
            public double longitude;//经度
            public double latitude;//纬度
            public double altitude;//海拔

            public double accuracy;//精确度
            public String nation;//国家
            public String province;//省
            public String city;//城市
            public String cityCode;//城市编码
            public String district;//地区
            public String town;//城镇
            public String village;//村庄
            public String street;//街道
            public String streetNo;//街道号
            public String address;//地址

            @Override
            public String toString() {
                return "LastKnownLocation{" +
                    "longitude=" + longitude +
                    ", latitude=" + latitude +
                    ", altitude=" + altitude +
                    ", accuracy=" + accuracy +
                    ", nation='" + nation + '\'' +
                    ", province='" + province + '\'' +
                    ", city='" + city + '\'' +
                    ", cityCode='" + cityCode + '\'' +
                    ", district='" + district + '\'' +
                    ", town='" + town + '\'' +
                    ", village='" + village + '\'' +
                    ", street='" + street + '\'' +
                    ", streetNo='" + streetNo + '\'' +
                    ", address='" + address + '\'' +
                    '}';
            }
        }
    }
}
