/*
 * Sign-in stand-in for the maker's older account library (com.fenvolin.android.lib.kdaccount, not
 * served): the callback of a logout or token refresh.
 */
package com.fenvolin.android.lib.kdaccount.outward;

public interface ACRequestInterface {
    void onRequestSuccess();

    void onRequestFail(String code, String message);

    void onRequestFinish();

    void onRequestCancel();
}
