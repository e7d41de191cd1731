/*
 * Stand-in for the maker's permission library (com.fenvolin.lib.wdpermission, not served): what a
 * request reports.
 */
package com.fenvolin.lib.wdpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(WDPermission permission, List<Permission> permissions);

    void onNeverAskAgain(WDPermission permission, List<Permission> permissions);

    void onShowRationale(WDPermission permission, List<Permission> permissions);
}
