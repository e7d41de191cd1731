/*
 * Host app's network module, small replacement: the error a failed request reports (from thor's
 * ThorException: the server's status or thor's own error code).
 */
package com.fenvolin.jalbelor.network.api;

public interface IRequestError {
    /** The text to show the user. */
    String getDescription();

    String getErrorMsg();

    int getSubCode();

    int getApiErrorCode();
}
