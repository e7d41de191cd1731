package com.jalnelix.android.lib.protocol.thor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description: marks a method of a service interface (see {@link ThorManager#getService(Class)})
 * as one API; its members fill the {@link ThorBuilder} of each call.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThorApi {

    enum Encrypt {
        /**
         * as the configuration says
         */
        GLOBAL,
        WITH_ENCRYPT,
        WITHOUT_ENCRYPT
    }

    String scope();

    String name();

    String version();

    boolean auth() default true;

    Encrypt encrypt() default Encrypt.GLOBAL;

    String tag() default "";

    int timeout() default 10000;

    /**
     * empty: the configured host
     */
    String host() default "";

    /**
     * result type, when neither the return type nor the callback gives one
     */
    Class<?> type() default Object.class;

    boolean callbackOnUI() default true;

    boolean retryWhenHttpsFailed() default false;

    /**
     * extra query parameters, "k1=v1&k2=v2"
     */
    String params() default "";

    /**
     * extra headers, "k1=v1&k2=v2"
     */
    String headers() default "";
}
