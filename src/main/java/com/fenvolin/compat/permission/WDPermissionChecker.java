/*
 * Static helpers for permission checks. checkPermission stores the requested array in a shared
 * static field, which the package can read through getCheckPermissions, and then hands the list to
 * WDPermissionCompat. checkPermssionBeforeV23 asks PackageManager directly about each name.
 */
package com.fenvolin.compat.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class WDPermissionChecker {
    private static String [] sCheckPermissions;

    public static boolean checkPermission(Context context, String... permissions) {
        // A null array counts as granted and leaves the stored array unchanged.
        if(permissions == null) return true;
        context = PermissionCompat.checkNotNull(context);
        sCheckPermissions = permissions;
        return WDPermissionCompat.hasPermissions(context, Arrays.asList(permissions));
    }

    static String[] getCheckPermissions() {
        return sCheckPermissions;
    }
    /**
     * 小于6.0使用此方法进行校验
     */
    public static boolean checkPermssionBeforeV23(Context context, String... permissions){
        context = PermissionCompat.checkNotNull(context);
        permissions = PermissionCompat.checkNotNull(permissions);

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        int i = 0;
        // Null entries are skipped, and the first permission that is not granted returns false. An
        // empty array yields true.
        while (i < permissions.length) {
            if (permissions[i] != null) {
                int permissionCode = packageManager.checkPermission(permissions[i], packageName);
                if(permissionCode != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            i++;
        }
        return true;
    }
}
