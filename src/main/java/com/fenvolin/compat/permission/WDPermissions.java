package com.fenvolin.compat.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 在Activity中申请运行时权限,结果通过WDPermissionActivity上设置的PermissionListener回调
 */

public class WDPermissions {

	private Activity			mActivity;

	/**
	 * Static map from activity class name to its permissions, shared by all instances and filled
	 * by the registerAutoPermission callback.
	 */
	private static ArrayMap<String, String[]> sAutoPermissionMap = new ArrayMap<>();


	private ArrayList<String>	mPermissions = new ArrayList<>();

	private WDPermissions(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 使用方式:
	 * WDPermissions.init(mActivity)
	 * .withPermission(Manifest.permission.CAMERA)
	 * .withPermission(Manifest.permission.RECORD_AUDIO)
	 * .setPermissionListener(new PermissionListener() { ... })
	 * .request();
	 * 
	 * @param activity
	 * @return
	 */
	public static WDPermissions init(Activity activity) {
		Activity act = PermissionCompat.checkNotNull(activity);
		return new WDPermissions(act);
	}

	/**
	 * with permission
	 * @param permission
	 * @return
	 */
	public WDPermissions withPermission(String permission) {
		// Null or empty names are dropped. Duplicates are kept.
		if(TextUtils.isEmpty(permission)) {
			return this;
		}
		// When isPermissionCheckNeeded is false, nothing is collected and request reports success straight
		// away.
		if(PermissionCompat.isPermissionCheckNeeded()) {
			mPermissions.add(permission);
		}
		return this;
	}

	/**
	 * with permissions
	 * @param permissions
	 * @return
	 */
	public WDPermissions withPermissions(String... permissions) {
		// A null array is ignored, but null or empty entries inside it are added as given.
		if(permissions == null) {
			return this;
		}
		if(PermissionCompat.isPermissionCheckNeeded()) {
			mPermissions.addAll(Arrays.asList(permissions));
		}
		return this;
	}

	/**
     * request permissions
     */
	public void request() {
		// Only the permissions not yet held are sent to the system. If all are held, or
		// isPermissionCheckNeeded is false, the listener gets onGranted with the whole list and no request is
		// made.
		if(PermissionCompat.isPermissionCheckNeeded()) {
            if (!WDPermissionCompat.hasPermissions(mActivity, mPermissions)) {
                ArrayList<String> denyPermissionList = WDPermissionCompat.filterDeniedPermissions(mActivity, mPermissions);
                String[] denyPermissionArray = new String[denyPermissionList.size()];
                WDPermissionCompat.requestPermissions(mActivity, denyPermissionList.toArray(denyPermissionArray));
            } else {
                // Only a WDPermissionActivity carries the listener, so other activities get no
                // callback.
                if (mActivity instanceof WDPermissionActivity) {
                    PermissionListener listener = ((WDPermissionActivity) mActivity).permissionCallback;
                    if (listener != null) {
                        listener.onGranted(mPermissions);
                    }
                }
            }
        } else {
            if (mActivity instanceof WDPermissionActivity) {
                PermissionListener listener = ((WDPermissionActivity) mActivity).permissionCallback;
                if (listener != null) {
                    listener.onGranted(mPermissions);
                }
            }
        }
	}

	/**
     * When permission requires to use permissions the callback must be set Otherwise will not requires permissions use the callback
     * take effect
     * @param permissionGrantedListener
     * @return
     */
    public WDPermissions setPermissionListener(PermissionListener permissionGrantedListener) {
        // Call before request, because request reads the listener at call time. The listener is
        // stored on the activity, so a later call replaces an earlier one.
        PermissionListener listener = PermissionCompat.checkNotNull(permissionGrantedListener);
        if (mActivity instanceof WDPermissionActivity) {
            ((WDPermissionActivity) mActivity).permissionCallback = listener;
        }
        return this;
    }

	/**
     * auto permission request for the activities configured by AutoPermissionCallback
     * @param application
     * @param callback
     */
    public static void registerAutoPermission(final Application application, final AutoPermissionCallback callback) {
	    if(application == null) {
	        return;
        }
        // The callback fills the static map once, but the map is read on every activity creation,
        // so later changes to it also take effect.
        if(callback != null) {
            callback.config(sAutoPermissionMap);
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                if(sAutoPermissionMap == null) {
                    return;
                }
                // Keyed by the fully qualified class name of the created activity.
                String[] permissions = sAutoPermissionMap.get(activity.getClass().getName());
                if(permissions != null) {
                    // Checked against the application context, so it does not depend on the
                    // activity being created.
                    boolean isGranted = WDPermissionChecker.checkPermission(application, permissions);
                    // check permission is granted
                    if (isGranted) {
                        return;
                    }
                    // The intent is captured before finish so it can be handed to
                    // PermissionDelegateActivity with the permissions.
                    final Intent pendingIntent = activity.getIntent();
                    // finish the origin activity
                    activity.finish();
                    // Both delegate callbacks are empty, so the outcome is not acted on here.
                    PermissionDelegateActivity.request(activity, pendingIntent, new PermissionDelegateActivity.PermissionDelegateCallback() {

                        @Override
                        public void onGranted() {
                        }

                        @Override
                        public void onDenied() {
                        }
                    }, permissions);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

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

    public interface AutoPermissionCallback extends IWDPermissionMix {
        void config(ArrayMap<String, String[]> autoPermissionMap);
    }
}
