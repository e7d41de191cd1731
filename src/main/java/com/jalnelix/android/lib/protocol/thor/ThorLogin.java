/*
 * Stateless singleton that looks up the Login adaptee and the account handler afresh on every
 * call, so one registered or replaced later is picked up. Each dispatch method resolves its
 * handler and context on the calling thread, then posts the matching handler callback to the UI
 * thread.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

import com.jalnelix.android.lib.adaptee.Login;

/**
 * Description: the login state as the Login adaptee tells it, and the dispatch of account errors
 * to the configured {@link ThorAccountErrorHandler} ({@link ThorAccountErrorHandler#DEFAULT} when
 * none is set), on the main thread.
 */
final class ThorLogin {

    private static final ThorLogin INSTANCE = new ThorLogin();

    static ThorLogin getInstance() {
        return INSTANCE;
    }

    private ThorLogin() {
    }

    private Login login() {
        return ThorManager.getInstance().getAdapteeManager().getLogin();
    }

    boolean isLogin(Context context) {
        Login login = login();
        // With no Login adaptee registered, the user counts as logged out.
        return login != null && login.isLogin(context);
    }

    boolean refreshToken(Context context) {
        Login login = login();
        // Without an adaptee this returns false, the same as a failed refresh.
        return login != null && login.refreshToken(context);
    }

    private ThorAccountErrorHandler handler() {
        ThorAccountErrorHandler handler = ThorManager.getInstance().getConfiguration().getAccountHandler();
        return handler != null ? handler : ThorAccountErrorHandler.DEFAULT;
    }

    void dispatchNeedLogin(final ThorStatus status) {
        // The handler and context are fixed before posting, so the callback uses the handler
        // configured at dispatch time even if the configuration changes before the UI thread runs
        // it.
        final ThorAccountErrorHandler handler = handler();
        final Context context = ThorManager.getInstance().getContext();
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onNeedLogin(context, status);
            }
        });
    }

    void dispatchNeedRefreshToken(final ThorStatus status) {
        final ThorAccountErrorHandler handler = handler();
        final Context context = ThorManager.getInstance().getContext();
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onNeedRefreshToken(context, status);
            }
        });
    }

    void dispatchNeedAccessRight(final ThorStatus status) {
        final ThorAccountErrorHandler handler = handler();
        final Context context = ThorManager.getInstance().getContext();
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onNeedAccessRight(context, status);
            }
        });
    }

    void dispatchNeedRealCertify(final ThorStatus status) {
        final ThorAccountErrorHandler handler = handler();
        final Context context = ThorManager.getInstance().getContext();
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onNeedRealCertify(context, status);
            }
        });
    }
}
