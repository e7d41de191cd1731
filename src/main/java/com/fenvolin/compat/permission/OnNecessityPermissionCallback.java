/*
 * Callback interface whose onGranted receives a boolean fromCallBack flag.
 */
package com.fenvolin.compat.permission;

public interface OnNecessityPermissionCallback extends IWDPermissionMix {
    void onGranted(final boolean fromCallBack);
}
