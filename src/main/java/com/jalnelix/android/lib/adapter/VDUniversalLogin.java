/*
 * Login adapter that forwards each account query and action to ACHelper's static methods, passing
 * the caller's context. The constructor resolves ACHelper, so a missing wdaccount dependency fails
 * at construction with a hint. Each method prints and absorbs failures, returning false or null
 * instead of throwing.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;
import android.os.Bundle;

import com.jalnelix.android.lib.adaptee.Login;
import com.jalnelix.android.lib.wdaccount.export.ACHelper;

public class VDUniversalLogin implements Login {

    /**
     * Resolving the class literal loads ACHelper; if it is absent, the error is rethrown as a
     * NoClassDefFoundError naming the artifact.
     */
    public VDUniversalLogin() {
        try {
            Class<ACHelper> c = ACHelper.class;
        } catch (NoClassDefFoundError e) {
            throw new NoClassDefFoundError("please compile('com.qualator.lib:wdaccount:${latest_version}')");
        }
    }

    @Override
    public boolean isLogin(Context context) {
        // A failure here reads as logged out, since the fallback is false.
        try {
            return ACHelper.isLogin(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean autoRefresh(Context context) {
        // Always claims that tokens refresh automatically.
        return true;
    }

    @Override
    public String getUID(Context context) {
        try {
            return ACHelper.getUid(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getShopID(Context context) {
        try {
            return ACHelper.getShopId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The SUID is ACHelper's sid value.
     */
    @Override
    public String getSUID(Context context) {
        try {
            return ACHelper.getSid(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getUSS(Context context) {
        try {
            return ACHelper.getUss(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only means the login-home route was started; extra is ignored, as it is in logout.
     */
    @Override
    public boolean login(Context context, Bundle extra) {
        try {
            ACHelper.getACRouter(context).routeToLoginHome();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean logout(Context context, Bundle extra) {
        try {
            ACHelper.logout(context);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getAccessToken(Context context) {
        try {
            // The access token is ACHelper's login token.
            return ACHelper.getLoginToken(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getRefreshToken(Context context) {
        try {
            return ACHelper.getRefreshToken(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean refreshToken(Context context) {
        try {
            // Catches Throwable rather than Exception, so errors such as a missing class during
            // the synchronous refresh also yield false.
            return ACHelper.refreshTokenSync(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

}
