/*
 * Stand-in for the host app's @Export marker (com.qualator.framework.annotation): it marks a class
 * the host may use from outside the plug-in, and does nothing at run time.
 */
package com.qualator.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Export {
}
