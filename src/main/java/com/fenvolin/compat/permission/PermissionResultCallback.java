/*
 * Reports a single granted-or-not outcome to the rationale dialog flow.
 */
package com.fenvolin.compat.permission;

public interface PermissionResultCallback {
    void onResult(boolean granted);
}
