/*
 * Sign-in stand-in for the maker's older account library (com.fenvolin.android.lib.kdaccount, not
 * served): one local user, signed in from the start; logout and token refresh answer at once on
 * the calling thread. There is no real sign-in.
 */
package com.fenvolin.android.lib.kdaccount.outward;

import android.content.Context;

import java.util.UUID;

public final class ACHelper {

    private static volatile LoginInfo loginInfo = new LoginInfo("local_user", "local_shop", UUID.randomUUID().toString());

    private ACHelper() {
    }

    public static boolean isLogin(Context context) {
        return loginInfo.userId != null;
    }

    public static LoginInfo loadLoginInfo(Context context) {
        return loginInfo;
    }

    public static void startLogout(Context context, ACRequestInterface callback) {
        callback.onRequestSuccess();
        callback.onRequestFinish();
    }

    public static void clearCookies() {
    }

    public static void clearLoginInfo() {
        loginInfo = new LoginInfo(null, null, null);
    }

    public static void startRefreshToken(Context context, ACRequestInterface callback) {
        if (isLogin(context)) {
            loginInfo = new LoginInfo(loginInfo.userId, loginInfo.sid, UUID.randomUUID().toString());
            callback.onRequestSuccess();
        } else {
            callback.onRequestFail("not_login", "no user is signed in");
        }
        callback.onRequestFinish();
    }

    public static final class LoginInfo {
        private final String userId;
        private final String sid;
        private final String token;

        LoginInfo(String userId, String sid, String token) {
            this.userId = userId;
            this.sid = sid;
            this.token = token;
        }

        public String getUserId() {
            return userId;
        }

        public String getSid() {
            return sid;
        }

        public String getUss() {
            return token;
        }

        public String getToken() {
            return token;
        }

        public String getRefreshToken() {
            return token;
        }
    }
}
