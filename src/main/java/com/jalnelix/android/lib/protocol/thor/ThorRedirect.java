package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

/**
 * Description: dispatches a redirect status (code 50) to the configured
 * {@link ThorRedirectHandler} ({@link ThorRedirectHandler#DEFAULT} when none is set), on the main
 * thread.
 */
final class ThorRedirect {

    private static final ThorRedirect INSTANCE = new ThorRedirect();

    static ThorRedirect getInstance() {
        return INSTANCE;
    }

    private ThorRedirect() {
    }

    void dispatchRedirect(final String scope, final String name, final String version, final ThorStatus status) {
        ThorRedirectHandler configured = ThorManager.getInstance().getConfiguration().getRedirectHandler();
        final ThorRedirectHandler handler = configured != null ? configured : ThorRedirectHandler.DEFAULT;
        final Context context = ThorManager.getInstance().getContext();
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onRedirect(context, scope, name, version, status);
            }
        });
    }
}
