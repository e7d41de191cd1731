/*
 * Builds a runtime-permission request for one Activity: a non-null Activity is wrapped by the
 * static factory, permissions are collected through chained calls, and request() either reports
 * success straight to the listener or asks the system for the missing ones. The listener is stored
 * on the Activity itself, and only when it is a WDPermissionActivity, so setCallback must run
 * before request() for the granted path to reach it. On the path that asks the system, no callback
 * is called here.
 */
package com.fenvolin.compat.permission;

import android.app.Activity;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionRequest {
    private Activity activity;
    private ArrayList<String> permissions = new ArrayList<String>();

    private static ArrayMap<String, String[]> permissionCache = new ArrayMap<>();

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest of(Activity activity) {
        activity = PermissionCompat.checkNotNull(activity);
        return new PermissionRequest(activity);
    }

    public PermissionRequest addPermissions(String... permissions) {
        // A null varargs array is ignored and the chain keeps going.
        if (permissions == null) return this;
        // When no check is needed, nothing is recorded, so onGranted later receives an empty list.
        if (PermissionCompat.isPermissionCheckNeeded()) {
            this.permissions.addAll(Arrays.asList(permissions));
        }
        return this;
    }

    public void request() {
        if (PermissionCompat.isPermissionCheckNeeded()) {
            // If everything is already granted, the listener is only notified and no system
            // request is made.
            if (PermissionUtils.allGranted(this.activity, permissions)) {
                if (activity instanceof WDPermissionActivity) {
                    PermissionListener callback = ((WDPermissionActivity) activity).permissionCallback;
                    if (callback != null) {
                        callback.onGranted(permissions);
                    }
                }
            } else {
                // Only the permissions that are not yet granted are copied into an array and
                // requested.
                ArrayList<String> needHandlePermissions = PermissionUtils.filterUngranted(this.activity, permissions);
                String[] permissionsNoGranted = new String[needHandlePermissions.size()];
                needHandlePermissions.toArray(permissionsNoGranted);
                PermissionUtils.requestPermissions(this.activity, permissionsNoGranted);
            }
        } else {
            // When no check is needed, this is treated as granted, so the listener fires at once.
            if (activity instanceof WDPermissionActivity) {
                PermissionListener callback = ((WDPermissionActivity) activity).permissionCallback;
                if (callback != null) {
                    callback.onGranted(permissions);
                }
            }
        }
    }

    public PermissionRequest setCallback(PermissionListener permissionCallback) {
        // The listener passes through checkListener before it is stored. Activities that are not a
        // WDPermissionActivity keep no callback.
        permissionCallback = PermissionCompat.checkListener(permissionCallback);
        if (activity instanceof WDPermissionActivity) {
            ((WDPermissionActivity) activity).permissionCallback = permissionCallback;
        }

        return this;
    }
}
