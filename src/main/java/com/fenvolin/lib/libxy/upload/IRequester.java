/*
 * Handle for a started upload request; its only operation is cancel().
 */
package com.fenvolin.lib.libxy.upload;

/**
 * 请求回来的requestid
 */
public interface IRequester {

    void cancel();
}
