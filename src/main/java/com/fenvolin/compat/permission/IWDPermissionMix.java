package com.fenvolin.compat.permission;

/**
 * Marks the callbacks that the permission API takes from its callers.
 */
public interface IWDPermissionMix {
}
