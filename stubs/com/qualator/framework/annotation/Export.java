/*
 * Stand-in for the host framework's @Export marker (com.qualator.framework.annotation, not in the
 * repo): it marks the plug-in classes that the host may call; it carries no behaviour.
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
