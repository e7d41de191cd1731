/*
 * Maps an integer environment code to a Thor host name: 1 gives the daily host, 2 the pre host,
 * and 3 or any other value the default host.
 */
package com.jalnelix.android.lib.protocol.thor.config;

/**
 * thor环境兼容<br/>
 * <p>
 * 正式服：3<br/>
 * 预发：2<br/>
 * 日常：1<br/>
 * 其他值按正式服处理<br/>
 * <pre/>
 */
public class ThorEnvironmentCompat {

    public static String getThorHost(int env) {
        String domain = "thor.host.example";

        if(env == 1) {
            domain = "thor.daily.host.example";
        } else if(env == 2) {
            domain = "thor.pre.host.example";
        } else if(env == 3) {
            domain = "thor.host.example";
        }

        return domain;
    }
}
