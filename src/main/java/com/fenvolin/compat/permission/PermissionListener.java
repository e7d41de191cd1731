package com.fenvolin.compat.permission;

import java.util.List;

/**
 * 权限请求回调
 */
public interface PermissionListener {
    /**
     * 权限已被同意
     * @param grantedPermission 被同意的权限列表
     */
    void onGranted(List<String> grantedPermission);

    /**
     * 权限已被拒绝
     * @param deniedPermission 被拒绝的权限列表
     */
    void onDenied(List<String> deniedPermission);
}
