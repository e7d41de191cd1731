/*
 * Stand-in for the maker's view-binding library (com.fenvolin.lib.butterfork, not in the repo): a
 * page's content view, its layout (value), title (a string id, 0 for none), whether it has the
 * host's app bar, and whether the content lies under the bar (overlay) or below it.
 */
package com.fenvolin.lib.butterfork.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {

    int value();

    int title() default 0;

    boolean appbar() default true;

    boolean overlay() default false;
}
