/*
 * Declares a type-level annotation naming the SDK a class depends on; it is kept in class files
 * but not visible through runtime reflection.
 */
package com.jalnelix.sdkmanager.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Public {
    /**
     * @return 被依赖sdk的名称
     */
    String sdkName();
}
