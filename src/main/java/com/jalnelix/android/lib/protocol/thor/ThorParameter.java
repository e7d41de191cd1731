package com.jalnelix.android.lib.protocol.thor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description: names an argument of a {@link ThorApi} method; named arguments are sent as the
 * fields of the request object.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ThorParameter {

    String value();
}
