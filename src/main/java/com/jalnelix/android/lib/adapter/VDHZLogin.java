/*
 * Deprecated Login adapter that forwards each account query and action to the WdLogin singleton.
 * The constructor checks that WdLogin is on the classpath, so a missing dependency fails at
 * construction with a hint rather than on first use. Each method catches Exception, prints it and
 * falls back to false or null, so callers see a failure as a missing value instead of a throw.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;
import android.os.Bundle;

import com.jalnelix.android.lib.adaptee.Login;
import com.jalnelix.login.WdLogin;

@Deprecated
public final class VDHZLogin implements Login {

    /**
     * Resolving the class literal loads WdLogin. If it is absent, the NoClassDefFoundError is
     * replaced by one naming the artifact to add.
     */
    public VDHZLogin() {
        try {
            Class<WdLogin> c = WdLogin.class;
        } catch (NoClassDefFoundError e) {
            throw new NoClassDefFoundError("please compile('com.jalnelix.android.lib:vlogin-core:${latest_version}')");
        }
    }

    @Override
    public boolean isLogin(Context context) {
        try {
            return WdLogin.getInstance().isLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean autoRefresh(Context context) {
        // Always reports that tokens refresh automatically.
        return true;
    }

    @Override
    public String getUID(Context context) {
        try {
            return WdLogin.getInstance().getUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shop ID and SUID both come from getSellerId, so the two methods return the same value.
     */
    @Override
    public String getShopID(Context context) {
        try {
            return WdLogin.getInstance().getSellerId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getSUID(Context context) {
        try {
            return WdLogin.getInstance().getSellerId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getUSS(Context context) {
        try {
            return WdLogin.getInstance().getUss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True means only that the jump to the login page started without throwing, not that the user
     * logged in; extra is ignored here and in logout.
     */
    @Override
    public boolean login(Context context, Bundle extra) {
        try {
            WdLogin.getInstance().jumpToLoginPage(context);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean logout(Context context, Bundle extra) {
        try {
            WdLogin.getInstance().logout();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getAccessToken(Context context) {
        try {
            return WdLogin.getInstance().getAccessToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getRefreshToken(Context context) {
        try {
            return WdLogin.getInstance().getRefreshToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * synchronized makes concurrent calls on one instance run the blocking refresh one at a time.
     */
    @Override
    public synchronized boolean refreshToken(Context context) {
        try {
            return WdLogin.getInstance().doRefreshTokenSync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
