/*
 * Handle for a started request whose single method, cancel, lets callers stop it.
 */
package com.fenvolin.videolib.upload;

public interface IRequester {

    void cancel();
}
