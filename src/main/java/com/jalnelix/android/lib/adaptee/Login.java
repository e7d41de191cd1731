package com.jalnelix.android.lib.adaptee;

import android.content.Context;
import android.os.Bundle;

public interface Login {
    /**
     * refresh token
     *
     * @return is token refreshed
     */
    boolean refreshToken(Context context);

    /**
     * get the access token
     *
     * @return the access token
     */
    String getAccessToken(Context context);

    /**
     * get the refresh token
     *
     * @return the refresh token
     */
    @Deprecated
    String getRefreshToken(Context context);

    /**
     * Though deprecated, it is still abstract, so every implementation must supply it.
     */
    @Deprecated
    String getUSS(Context context);

    /**
     * auto refresh the token
     *
     * @return the operation result
     */
    boolean autoRefresh(Context context);

    /**
     * @return the UID
     */
    String getUID(Context context);

    String getShopID(Context context);

    /**
     * Same name and signature as StatisticsProvider.getSUID, so one class implementing both
     * interfaces serves both with a single method.
     */
    String getSUID(Context context);

    /**
     * judge if the user login
     *
     * @return is login
     */
    boolean isLogin(Context context);

    /**
     * login
     *
     * @return operation result
     */
    boolean login(Context context, Bundle bundle);

    /**
     * logout
     *
     * @return operation result
     */
    boolean logout(Context context, Bundle bundle);
}
