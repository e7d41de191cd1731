package com.fenvolin.compat.permission;

/**
 * Thrown when the permission API is called with invalid arguments
 */
class WDPermissionException extends RuntimeException {
    /**
     * Unchecked, so callers are not forced to catch it.
     */
    public WDPermissionException(String detailMessage) {
        super(detailMessage);
    }
}
