/*
 * Serializable holder for the httpdns and http2 switches. Both are nullable Booleans, so null
 * means the value was never set, and toString prints them as they are.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.io.Serializable;

/**
 * Description: thor的配置项，用于初始化配置
 */

public class ThorConfigItem implements Serializable {

    /**
     * Constant key string; this class never reads it itself.
     */
    public static final String KEY = "thor_config";

    /**
     * 是否使用 httpdns
     */
    private Boolean httpdns;

    /**
     * 是否使用 http2
     */
    private Boolean http2;

    public Boolean getHttpdns() {
        return httpdns;
    }

    public void setHttpdns(Boolean httpdns) {
        this.httpdns = httpdns;
    }

    public Boolean getHttp2() {
        return http2;
    }

    public void setHttp2(Boolean http2) {
        this.http2 = http2;
    }

    @Override
    public String toString() {
        return "ThorConfigItem{" +
                "httpdns=" + httpdns +
                ", http2=" + http2 +
                '}';
    }
}
