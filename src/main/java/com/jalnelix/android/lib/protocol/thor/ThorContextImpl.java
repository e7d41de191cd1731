package com.jalnelix.android.lib.protocol.thor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.jalnelix.android.lib.adaptee.Channel;
import com.jalnelix.android.lib.adaptee.Locate;
import com.jalnelix.android.lib.adaptee.Login;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;
import com.yl.lib.privacy_proxy.PrivacyTelephonyProxy;

import java.io.File;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ThorContextImpl implements ThorContext {

    /* 请求动态上下文实现 */
    private DynamicApiContext dynamicApiContext;

    /* 登录信息上下文实现 */
    private LoginApiContext loginApiContext;

    /* 静态上下文实现，基本不会变的数据 */
    private StaticApiContext staticApiContext;

    public ThorContextImpl() {
        staticApiContext = new StaticApiContext();
        dynamicApiContext = new DynamicApiContext();
        loginApiContext = new LoginApiContext();
    }

    /**
     * 判断是否具有这个权限
     * @param context 上下文
     * @param permission 权限
     */
    private static boolean checkPermissions(Context context, String permission) {
        if (context == null){
            return false;
        }
        boolean ret = false;
        PackageManager localPackageManager = context.getPackageManager();
        if (localPackageManager == null) {
            return ret;
        }
        ret = localPackageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        return ret;
    }

    @Override
    public Map<String, Object> create(boolean auth, String scope, String name, String version) {
        final Map<String, Object> staticMap=staticApiContext.create(auth, scope, name, version);
        final Map<String, Object> dynamicMap=dynamicApiContext.create(auth, scope, name, version);
        final Map<String, Object> loginMap=loginApiContext.create(auth, scope, name, version);

        Map<String, Object> mapAll=new HashMap<>();
        if(staticMap != null && staticMap.size() > 0){
            mapAll.putAll(staticMap);
        }
        if(dynamicMap != null && dynamicMap.size() > 0){
            mapAll.putAll(dynamicMap);
        }
        if(auth && loginMap != null && loginMap.size() > 0){
            mapAll.putAll(loginMap);
        }
        return mapAll;
    }

    /**
     * 登录信息上下文实现
     */
    private static class LoginApiContext implements ThorContext {

        @Override
        public Map<String, Object> create(boolean auth, String scope, String name, String version) {
            if(!auth){
                return null;
            }
            Context context= ThorManager.getInstance().getContext();

            boolean isLogin= ThorLogin.getInstance().isLogin(context);
            HashMap<String, Object> contextMap=new HashMap<>();
            if(isLogin){
                Login login = ThorManager.getInstance().getAdapteeManager().getLogin();
                if(login == null){
                    contextMap.put("is_login", "0");
                }
                else{
                    String uid = login.getUID(context);
                    String accessToken=login.getAccessToken(context);
                    String shopID=login.getShopID(context);
                    contextMap.put("is_login", "1");
                    contextMap.put("uid", uid != null ? uid : "");
                    contextMap.put("login_token",accessToken != null ? accessToken : "");
                    contextMap.put("shop_id", shopID != null ? shopID : "");
                }
            }
            else{
                contextMap.put("is_login", "0");
            }

            return contextMap;
        }
    }

    /**
     * 请求动态上下文实现
     */
    private static class DynamicApiContext implements ThorContext {

        /**
         * 判断当前应用处于前台还是后台
         * @return 属于前台、后台或者其他情况
         */
        @SuppressWarnings("deprecation")
        private static String getAppStatus(Context context) {
            if(context == null){
                return "other";
            }
            try {
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    return "other";
                }

                List<ActivityManager.RunningTaskInfo> tasksInfo = PrivacyProxyCall.Proxy.getRunningTasks(activityManager,
                        1);

                ComponentName componentName=tasksInfo.get(0).topActivity;

                String curPackageName = componentName.getPackageName();
                if (curPackageName.equals(context.getPackageName())) {
                    return "active";
                }
            }
            catch (Throwable ignored) {
            }
            return "background";
        }



        /**
         * 获取网络状态
         * @return 获取当前的网络状态
         */
        @NonNull
        private static String getNetwork(Context context) {
            if(context == null){
                return "UNKNOWN";
            }
            NetworkInfo network;
            network = getNetworkInfo(context);
            return getNetwrokTypeStr(getNetworkType(context, network));
        }

        /**
         * 获取网络 subtype 的信息
         * @param context 上下文
         * @return subtype 的信息
         */
        private static String getNetSubType(Context context){
            if(context == null){
                return "UNKNOWN";
            }
            NetworkInfo network;
            network = getNetworkInfo(context);
            return network == null ? "": network.getSubtype()+"_"+network.getSubtypeName();
        }

        /**
         * 获取网络类型的 str
         * @param nt 网络类型
         * @return 网络类型的 Str
         */
        @NonNull
        private static String getNetwrokTypeStr(int nt) {
            String netType = "UNKNOWN";
            switch (nt) {
                case NETWORKTYPE_WIFI:
                    netType = "WIFI";
                    break;
                case NETWORKTYPE_2G:
                    netType = "2G";
                    break;
                case NETWORKTYPE_3G:
                    netType = "3G";
                    break;
                case NETWORKTYPE_4G:
                    netType = "4G";
                    break;
                default:
                    break;
            }
            return netType;
        }

        /**
         * WIFI 网络
         */
        public static final int NETWORKTYPE_WIFI = 0;
        /**
         * 2G 网络
         */
        public static final int NETWORKTYPE_2G = 1;
        /**
         * 3G 网络
         */
        public static final int NETWORKTYPE_3G = 2;
        /**
         * 4G 网络
         */
        public static final int NETWORKTYPE_4G = 3;
        /**
         * 未知网络
         */
        public static final int NETWORKTYPE_UNKNOWN = 4;

        private static int getNetworkType(Context context, NetworkInfo networkInfo) {
            int netType = NETWORKTYPE_UNKNOWN;
            if (networkInfo == null || context == null) {
                return netType;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NETWORKTYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = NETWORKTYPE_3G;
                int subType = networkInfo.getSubtype();
                switch (subType) {
                    //2G 网络
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netType = NETWORKTYPE_2G;
                        break;
                    //3G 网络
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        netType = NETWORKTYPE_3G;
                        break;
                    //4G 网络
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NETWORKTYPE_4G;
                        break;
                    default:
                        break;
                }
            }
            return netType;
        }


        /**
         * 获取网络信息
         */
        private static NetworkInfo getNetworkInfo(Context context) {
            if (context == null) {
                return null;
            }
            NetworkInfo activeNetworkInfo = null;
            try {
                ConnectivityManager connectMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectMgr == null) {
                    return null;
                }
                activeNetworkInfo = connectMgr.getActiveNetworkInfo();
            } catch (Throwable e) {
            	e.printStackTrace();
            }
            return activeNetworkInfo;
        }

        /**
         * 获取位置信息
         * @param context 上下文
         */
        private static Locate.Location getLocation(Context context) {
            if (context == null) return null;
            try {
                Locate locateProxy = ThorManager.getInstance().getAdapteeManager().getLocate();
                if (locateProxy == null) return null;
                return locateProxy.locate();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 获取周围基站数
         * @param context 上下文
         */
        private static String getMobileStation(Context context) {
            try {

                if (checkPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (mTelephonyManager == null) {
                        return "0";
                    }
                    List<NeighboringCellInfo> cellInfos = mTelephonyManager.getNeighboringCellInfo();
                    if (cellInfos == null || cellInfos.size() == 0) {
                        return "0";
                    }
                    return String.valueOf(cellInfos.size());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "0";
        }

        /**
         * 获取 wifi 的 SSID， 即名称
         * @param context 上下文
         * @return WIFI 的 SSID
         */
        private static String getWifiSSID(Context context) {
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi == null){
                    return "";
                }
                WifiInfo cInfo = wifi.getConnectionInfo();
                if (cInfo == null) {
                    return "";
                }
                return PrivacyProxyCall.Proxy.getSSID(cInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * 获取 wifi 的 BSSID， 即 MAC 地址
         * @param context 上下文
         * @return WIFI 的 BSSID
         */
        private static String getWifiBSSID(Context context) {
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi == null){
                    return "";
                }
                WifiInfo cInfo = wifi.getConnectionInfo();
                if (cInfo == null) {
                    return "";
                }
                return PrivacyProxyCall.Proxy.getBSSID(cInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * 获取当前内存大小
         */
        private static String getMemorySize(Context context) {
            long freeRam = freeRamMemorySize(context);
            long total = totalRamMemorySize(context);
            return String.format("%dM/%dM", freeRam, total);
        }


        /**
         * Format byte size data.
         * @param size byte size
         * @return data with the format: **B/**KB/**MB/**GB
         */
        private static String getFormatSize(long size) {
            float value = size;
            String unit = "B";
            if (value > 1024) {
                value /= 1024;
                unit = "KB";
            }
            if (value > 1024) {
                value /= 1024;
                unit = "MB";
            }
            if (value > 1024) {
                value /= 1024;
                unit = "GB";
            }
            return String.format("%.2f%s", value, unit);
        }

        /**
         * 获取磁盘大小
         * @param context 上下文
         * @return 磁盘大小
         */
        private static String getDiskSize(Context context) {
            long avil = getAvailableInternalMemorySize(context);

            long total = getTotalInternalMemorySize(context);

            return String.format("%s/%s", getFormatSize(avil), getFormatSize(total));
        }


        /**
         * Get memory that OS have left(M).
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private static long freeRamMemorySize(Context context) {
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    return 0;
                }
                activityManager.getMemoryInfo(mi);
                return mi.availMem / 1048576L;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Get the total RAM.
         * @return total RAM. unit: MB.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private static long totalRamMemorySize(Context context) {
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    return 0;
                }
                activityManager.getMemoryInfo(mi);
                return mi.totalMem / 1048576L;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Check the external storage is available or not.
         */
        private static boolean externalMemoryAvailable(Context context) {
            return android.os.Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED);
        }

        /**
         * Get the internal storage size can be used.
         * @return the space can be used. unit: Byte.
         */
        private static long getAvailableInternalMemorySize(Context context) {
            long availableSize = 0;
            try {

                File path = context.getFilesDir();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                availableSize = availableBlocks * blockSize;

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return availableSize;
        }

        /**
         * Get the total internal storage size.
         * @return total internal storage size. unit: Byte.
         */
        private static long getTotalInternalMemorySize(Context context) {
            try {
                File path = context.getFilesDir();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                return totalBlocks * blockSize;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Get the external storage size can be used.
         * @return the space can be used. unit: Byte.
         */
        @SuppressWarnings("deprecation")
        private static long getAvailableExternalMemorySize(Context context) {
            try {
                if (externalMemoryAvailable(context)) {
                    File path = PrivacyProxyCall.Proxy.getExternalStorageDirectory();
                    StatFs stat = new StatFs(path.getPath());
                    long blockSize = stat.getBlockSize();
                    long availableBlocks = stat.getAvailableBlocks();
                    return availableBlocks * blockSize;
                } else {
                    return 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;

        }

        /**
         * Get the total external storage size. unit: Byte.
         */
        @SuppressWarnings("deprecation")
        private static long getTotalExternalMemorySize(Context context) {
            try {
                if (externalMemoryAvailable(context)) {

                    File path = PrivacyProxyCall.Proxy.getExternalStorageDirectory();
                    StatFs stat = new StatFs(path.getPath());
                    long blockSize = stat.getBlockSize();
                    long totalBlocks = stat.getBlockCount();
                    return totalBlocks * blockSize;
                } else {
                    return 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Map<String, Object> create(boolean auth, String scope, String name, String version) {
            HashMap<String, Object> contextMap=new HashMap<>();
            Context context= ThorManager.getInstance().getContext();

            //应用状态
            contextMap.put("app_status", getAppStatus(context));

            //网络
            contextMap.put("network", getNetwork(context));

            //网络 subtype
            contextMap.put("net_subtype", getNetSubType(context));

            //基站
            contextMap.put("mobile_station", getMobileStation(context));

            //地址信息
            Locate.Location location =getLocation(context);
            if(location == null){
                contextMap.put("lon", "");
                contextMap.put("alt", "");
                contextMap.put("lat", "");
            }
            else{
                String lon=location.getLongitude();
                String alt=location.getAltitude();
                String lat=location.getLatitude();

                contextMap.put("lon", lon != null ? lon : "");
                contextMap.put("alt", alt != null ? alt : "");
                contextMap.put("lat", lat != null ? lat : "");
            }

            //wifi 名称
            contextMap.put("wssid", getWifiSSID(context));

            //wifi 的 mac 地址
            contextMap.put("wmac", getWifiBSSID(context));

            //磁盘大小
            contextMap.put("disk_capacity", getDiskSize(context));

            //内存情况
            contextMap.put("memory", getMemorySize(context));

            return contextMap;
        }
    }

    /**
     * 静态上下文实现，基本不会变的数据
     */
    private static class StaticApiContext implements ThorContext {
        /* 缓存的静态参数 */
        private static volatile Map<String, Object> cacheStaticParam = new HashMap<>();
        /* 互斥锁 */
        private static final Object lock = new Object();


        /**
         * 获取当前应用版本号
         */
        private static String getAppVersion(Context context) {
            String version = "";
            if(context == null){
                return version;
            }
            try {
                PackageManager pm = context.getPackageManager();
                if (pm == null) {
                    return version;
                }
                PackageInfo packageInfo = PrivacyProxyCall.Proxy.getPackageInfo(pm, context.getPackageName(), 0);
                if (packageInfo == null) {
                    return version;
                }
                version = packageInfo.versionName;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return version;
        }

        /**
         *  获取 Thor appId
         */
        private static String getAppID(Context context) {
            String appId = "";
            if(context == null){
                return appId;
            }
            try {
                appId= ThorManager.getInstance().getAppId();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return appId;
        }

        /**
         * 获取渠道
         */
        private static String getChannel(Context context) {
            String channel = "";
            if(context == null){
                return channel;
            }

            try {
                Channel channelProxy= ThorManager.getInstance().getAdapteeManager().getChannel();
                if (channelProxy == null) {
                    return channel;
                }
                channel = channelProxy.channel(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return channel==null?"":channel;
        }

        /**
         * 获取编译号
         */
        private static String getBuild(Context context) {

            String build = "";
            if(context == null){
                return build;
            }
            try {
                Channel channelProxy= ThorManager.getInstance().getAdapteeManager().getChannel();
                if (channelProxy == null) {
                    return build;
                }
                build = channelProxy.build(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return build==null?"":build;
        }

        /**
         * 获取客户端类型
         */
        private static String getPlatform(Context context) {
            return "android";
        }

        /**
         * 获取品牌
         */
        private static String getBrand(Context context) {
            String brand = Build.BRAND;
            if (null == brand){
                brand = "";
            }else {
                brand = brand.replaceAll(" ", "_");
                if (null==brand){
                    brand = "";
                }
            }

            return brand;
        }

        /**
         * 获取型号
         */
        private static String getMid(Context context) {
            String mid = Build.MODEL;
            if (null == mid){
                mid = "";
            }else {
                mid = mid.replaceAll(" ", "_");
                if (null == mid){
                    mid = "";
                }
            }
            return mid;
        }

        /**
         * 获取 ICCID
         */
        private static String getICCID(Context context) {
            if(context == null){
                return "";
            }
            String iccid = "";
            try {

                if (checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (mTelephonyMgr == null){
                        return "";
                    }
                    iccid = PrivacyTelephonyProxy.TelephonyProxy.getSimSerialNumber(mTelephonyMgr);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return iccid==null?"":iccid;

        }

        /**
         * 获取 IMEI
         */
        private static String getIMEI(Context context) {
            if(context == null){
                return "";
            }
            String imei = "";
            try {
                if (checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {

                    TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (mTelephonyMgr == null) {
                        return "";
                    }
                    imei = PrivacyTelephonyProxy.TelephonyProxy.getDeviceId(mTelephonyMgr);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return imei==null?"":imei;
        }

        /**
         * 获取 IMSI
         */
        @SuppressLint("MissingPermission")
        public static String getIMSI(Context context) {
            if(context == null){
                return "";
            }
            String imsi = "";
            try {

                if (checkPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (mTelephonyMgr == null) {
                        return "";
                    }
                    imsi = PrivacyTelephonyProxy.TelephonyProxy.getSubscriberId(mTelephonyMgr);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return imsi==null?"":imsi;
        }

        /**
         * 获取屏幕大小
         */
        private static Point getScreenSize(Context context){
            if(context == null){
                return null;
            }
            try{
                WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if(mWindowManager == null){
                    return null;
                }
                Display display = mWindowManager.getDefaultDisplay();
                if(display == null){
                    return null;
                }
                Point point = new Point();
                display.getSize(point);
                return point;
            }
            catch (Throwable e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 获取当前系统版本
         */
        private static String getOS(Context context) {
            return  Build.VERSION.SDK_INT+"";
        }

        /**
         * 获取 android id
         */
        private static String getAndroidId(Context context){
            if(context == null){
                return "";
            }
            String androidId = "";
            try {
                androidId = PrivacyProxyCall.Proxy.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable e) {
            	e.printStackTrace();
            }
            return androidId;
        }

        /**
         * 获取序列号
         */
        @SuppressLint("MissingPermission")
        private static String getSerialNum(Context context) {
            return Build.SERIAL;
        }

        /**
         * 获取 cuid
         */
        private static String getCUID(Context context) {
            return ThorStatisticsProvider.getCUID(context);
        }

        /**
         * 获取设备唯一标示
         */
        private static String getSUID(Context context) {
            return ThorStatisticsProvider.getSUID(context);
        }

        /**
         * 获取 mac 地址
         */
        private static String getMac(Context context) {
            String mac = "00:00:00:00:00:00";
            if(context == null){
                return mac;
            }
            try {

                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi == null) {
                    return mac;
                }
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                if (wifiInfo == null) {
                    return mac;
                }

                String tmpMac = PrivacyProxyCall.Proxy.getMacAddress(wifiInfo);
                if (tmpMac == null || tmpMac.length() == 0) {
                    return mac;
                }
                mac = tmpMac;
                mac = mac.replaceAll("\u0000", "");
                mac = mac.replaceAll("null", "");

            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            if (TextUtils.equals(mac, "00:00:00:00:00:00") || TextUtils.equals(mac, "02:00:00:00:00:00")) {
                try {
                    //通过网卡接口获取 mac 地址
                    NetworkInterface networkInterface = NetworkInterface
                            .getByName("eth1");
                    if (networkInterface == null) {
                        networkInterface = NetworkInterface.getByName("wlan0");
                    }
                    if (networkInterface == null) {
                        return mac;
                    }
                    byte[] macbytes = PrivacyProxyCall.Proxy.getHardwareAddress(networkInterface);
                    if (macbytes == null) {
                        return mac;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macbytes) {
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }

                    mac = res1.toString();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            return !TextUtils.isEmpty(mac)?mac:"00:00:00:00:00:00";
        }

        private static String getMachineName(Context context) {

            String ret;
            // System.getProperty
            ret = System.getProperty("os.arch");

            if(!TextUtils.isEmpty(ret))
                return ret;

            ret = Build.CPU_ABI;

            if(Build.CPU_ABI == null)
                ret = Build.CPU_ABI2;

            return ret;
        }

        /**
         * 获取静态参数
         */
        public static Map<String, Object> getCacheParams() {
            if(cacheStaticParam == null || cacheStaticParam.size() == 0){
                synchronized (lock){
                    Context context = ThorManager.getInstance().getContext();

                    if(cacheStaticParam == null || cacheStaticParam.size() == 0){
                        HashMap<String, Object> contextMap=new HashMap<String, Object>();

                        //当前应用版本号
                        contextMap.put("appv", getAppVersion(context));

                        //appId
                        contextMap.put("appid", getAppID(context));

                        //渠道
                        contextMap.put("channel", getChannel(context));

                        //编译版本号
                        contextMap.put("build", getBuild(context));

                        //平台
                        contextMap.put("platform", getPlatform(context));

                        //品牌
                        contextMap.put("brand", getBrand(context));

                        //cpu 类型
                        contextMap.put("machine_model", getMachineName(context));

                        //屏幕宽高
                        final Point point = getScreenSize(context);
                        contextMap.put("w", point != null ? point.x+"" : "");
                        contextMap.put("h", point != null ? point.y+"" : "");

                        //系统版本
                        contextMap.put("os", getOS(context));

                        //设备型号
                        contextMap.put("mid", getMid(context));

                        //序列号
                        contextMap.put("serial_num", getSerialNum(context));

                        //ICCID
                        contextMap.put("iccid", getICCID(context));

                        //imei
                        contextMap.put("imei", getIMEI(context));

                        //imsi
                        contextMap.put("imsi", getIMSI(context));

                        //cuid
                        String cuid=getCUID(context);
                        contextMap.put("cuid", cuid != null && cuid.length() != 0 ? cuid : "");

                        //suid
                        String suid=getSUID(context);
                        contextMap.put("suid", suid != null && suid.length() != 0 ? suid : "");

                        //mac 地址
                        contextMap.put("mac", getMac(context));

                        //android id
                        contextMap.put("android_id", getAndroidId(context));

                        cacheStaticParam = contextMap;
                    }
                }
            }

            return cacheStaticParam;
        }

        @Override
        public Map<String, Object> create(boolean auth, String scope, String name, String version) {
            return getCacheParams();
        }
    }
}
