/*
 * Stand-in for the maker's view-binding library (com.fenvolin.lib.butterfork, not in the repo): a
 * page's generated "<Page>_Secretary" names its content view; the host's base pages
 * (BaseCompatActivity, BaseCompatFragment) read it through contentViewOf.
 */
package com.fenvolin.lib.butterfork;

import com.fenvolin.lib.butterfork.annotation.ContentView;

public abstract class BaseSecretary<T> {

    /** The page's content view, or null when it has none. */
    public ContentView getContentView() {
        return null;
    }

    /** The content view that the secretary of the page's class, or of the nearest parent, names. */
    public static ContentView contentViewOf(Object page) {
        for (Class<?> type = page.getClass(); type != Object.class; type = type.getSuperclass()) {
            try {
                Class<?> secretary = Class.forName(type.getName() + "_Secretary", true, type.getClassLoader());
                return ((BaseSecretary<?>) secretary.getDeclaredConstructor().newInstance()).getContentView();
            } catch (ClassNotFoundException e) {
                // no secretary at this level: look at the parent
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
