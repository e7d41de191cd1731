/*
 * Sign-in stand-in for the maker's account library (com.jalnelix.android.lib.wdaccount, not
 * served): one local user, signed in from the start; the "login home" signs that user in again at
 * once. There is no real sign-in.
 */
package com.jalnelix.android.lib.wdaccount.export;

import android.content.Context;

import java.util.UUID;

public final class ACHelper {

    private static volatile String token = UUID.randomUUID().toString();

    private ACHelper() {
    }

    public static boolean isLogin(Context context) {
        return token != null;
    }

    public static String getUid(Context context) {
        return isLogin(context) ? "local_user" : null;
    }

    public static String getShopId(Context context) {
        return isLogin(context) ? "local_shop" : null;
    }

    public static String getSid(Context context) {
        return getShopId(context);
    }

    public static String getUss(Context context) {
        return token;
    }

    public static String getLoginToken(Context context) {
        return token;
    }

    public static String getRefreshToken(Context context) {
        return token;
    }

    public static boolean refreshTokenSync(Context context) {
        if (!isLogin(context)) {
            return false;
        }
        token = UUID.randomUUID().toString();
        return true;
    }

    public static void logout(Context context) {
        token = null;
    }

    public static ACRouter getACRouter(Context context) {
        return new ACRouter();
    }

    public static final class ACRouter {
        public void routeToLoginHome() {
            token = UUID.randomUUID().toString();
        }
    }
}
