/*
 * Sign-in stand-in for the maker's login library (com.jalnelix.login, not served): one local user,
 * signed in from the start; "jumping to the login page" signs that user in again at once. There is
 * no real sign-in.
 */
package com.jalnelix.login;

import android.content.Context;

import java.util.UUID;

public final class WdLogin {

    private static final WdLogin INSTANCE = new WdLogin();

    private volatile String token = UUID.randomUUID().toString();

    private WdLogin() {
    }

    public static WdLogin getInstance() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return token != null;
    }

    public String getUserId() {
        return isLogin() ? "local_user" : null;
    }

    public String getSellerId() {
        return isLogin() ? "local_shop" : null;
    }

    public String getUss() {
        return token;
    }

    public String getAccessToken() {
        return token;
    }

    public String getRefreshToken() {
        return token;
    }

    public void jumpToLoginPage(Context context) {
        token = UUID.randomUUID().toString();
    }

    public void logout() {
        token = null;
    }

    public boolean doRefreshTokenSync() {
        if (!isLogin()) {
            return false;
        }
        token = UUID.randomUUID().toString();
        return true;
    }
}
