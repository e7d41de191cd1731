package com.fenvolin.compat.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;

/**
 * Checks and platform steps shared by the permission requests.
 */
class PermissionCompat {

    /**
     * Returns the argument; a null one is an invalid call.
     */
    static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new WDPermissionException("Argument can not be null!");
        }
        return object;
    }

    static PermissionListener checkListener(PermissionListener listener) {
        if (listener == null) {
            throw new WDPermissionException("PermissionListener can not be null!");
        }
        return listener;
    }

    /**
     * Runtime permissions exist from Android 6.0 (API 23); before it every permission is granted
     * at install.
     */
    static boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    static boolean isPermissionCheckNeeded() {
        return needsRuntimePermission();
    }

    /**
     * Drops empty and repeated names from the list in place, keeping the order.
     */
    static void normalize(List<String> permissions) {
        for (int i = permissions.size() - 1; i >= 0; i--) {
            String permission = permissions.get(i);
            if (TextUtils.isEmpty(permission) || permissions.indexOf(permission) != i) {
                permissions.remove(i);
            }
        }
    }

    /**
     * The app's name, which leads the permission messages.
     */
    static String getPrefix(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Opens this app's page in the system settings, where its permissions can be switched on.
     */
    static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
