/*
 * Stand-in for the maker's permission library (com.fenvolin.lib.wdpermission, not served): the
 * common listener; a rationale goes on to the system request, a refusal only reports.
 */
package com.fenvolin.lib.wdpermission.vdcommon;

import com.fenvolin.lib.wdpermission.Permission;
import com.fenvolin.lib.wdpermission.PermissionListener;
import com.fenvolin.lib.wdpermission.WDPermission;

import java.util.List;

public abstract class VDCommonPDefaultListener implements PermissionListener {

    @Override
    public void onPermissionDenied(WDPermission permission, List<Permission> permissions) {
    }

    @Override
    public void onNeverAskAgain(WDPermission permission, List<Permission> permissions) {
    }

    @Override
    public void onShowRationale(WDPermission permission, List<Permission> permissions) {
        permission.requestProceed(permissions);
    }
}
