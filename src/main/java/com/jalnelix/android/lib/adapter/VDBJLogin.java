/*
 * Implements Login on top of ACHelper: the getters read fields from the stored login info, isLogin
 * asks ACHelper directly, and logout and refreshToken turn ACHelper's asynchronous callbacks into
 * blocking boolean results with a one-count latch and an AtomicBoolean. login always returns false
 * and autoRefresh always returns true without calling ACHelper.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;
import android.os.Bundle;

import com.fenvolin.android.lib.kdaccount.outward.ACHelper;
import com.fenvolin.android.lib.kdaccount.outward.ACRequestInterface;
import com.jalnelix.android.lib.adaptee.Login;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated
public final class VDBJLogin implements Login {

    public VDBJLogin() {
        // Resolving ACHelper's class here turns a missing account library into an error naming the
        // dependency to add.
        try {
            // noinspection UnusedDeclaration
            final Class<ACHelper> clazz = ACHelper.class;
        } catch (NoClassDefFoundError err) {
            throw new NoClassDefFoundError("please compile('com.fenvolin.android.lib:kdaccount:${latest_version}')");
        }
    }

    @Override
    public boolean isLogin(Context context) {
        return ACHelper.isLogin(context);
    }

    @Override
    public boolean autoRefresh(Context context) {
        return true;
    }

    @Override
    public String getUID(Context context) {
        // Each getter calls loadLoginInfo afresh and keeps nothing on this object.
        return ACHelper.loadLoginInfo(context).getUserId();
    }

    @Override
    public String getShopID(Context context) {
        return ACHelper.loadLoginInfo(context).getSid();
    }

    @Override
    public String getSUID(Context context) {
        return ACHelper.loadLoginInfo(context).getSid();
    }

    @Override
    public String getUSS(Context context) {
        return ACHelper.loadLoginInfo(context).getUss();
    }

    @Override
    public boolean login(Context context, Bundle extras) {
        return false;
    }

    /**
     * Blocks until the logout succeeds, fails or is cancelled, at most 5 seconds, as the token
     * refresh does; a logout that has not answered by then returns false.
     */
    @Override
    public boolean logout(Context context, Bundle extras) {
        // The result starts false, so failure, cancel and timeout all return false; only
        // onRequestSuccess sets it.
        final AtomicBoolean result = new AtomicBoolean(false);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ACHelper.startLogout(context, new ACRequestInterface() {
            @Override
            public void onRequestSuccess() {
                // Cookies and stored login info are cleared only on success.
                result.set(true);
                ACHelper.clearCookies();
                ACHelper.clearLoginInfo();
                countDownLatch.countDown();
            }

            @Override
            public void onRequestFail(String code, String message) {
                // Failure and cancel release the waiting thread without touching the result or the
                // stored login.
                countDownLatch.countDown();
            }

            @Override
            public void onRequestFinish() {
                // ignored
            }

            @Override
            public void onRequestCancel() {
                countDownLatch.countDown();
            }
        });
        try {
            // await's boolean is ignored: after a timeout the result is read as it stands, still
            // false unless success already arrived. An interrupt lands in the catch and returns
            // false.
            countDownLatch.await(5, TimeUnit.SECONDS);
            return result.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public String getAccessToken(Context context) {
        return ACHelper.loadLoginInfo(context).getToken();
    }

    @Override
    public String getRefreshToken(Context context) {
        return ACHelper.loadLoginInfo(context).getRefreshToken();
    }

    @Override
    synchronized public boolean refreshToken(Context context) {
        final AtomicBoolean result = new AtomicBoolean(false);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ACHelper.startRefreshToken(context, new ACRequestInterface() {
            @Override
            public void onRequestSuccess() {
                // Only success sets the result; the stored tokens are not touched here.
                result.set(true);
                countDownLatch.countDown();
            }

            @Override
            public void onRequestFail(String code, String message) {
                countDownLatch.countDown();
            }

            @Override
            public void onRequestFinish() {

            }

            @Override
            public void onRequestCancel() {
                countDownLatch.countDown();
            }
        });
        try {
            countDownLatch.await(5, TimeUnit.SECONDS);
            return result.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
