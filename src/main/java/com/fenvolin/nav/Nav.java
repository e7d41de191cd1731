package com.fenvolin.nav;

import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Nav {

    /**
     * Copy-on-write, so adding or removing a listener while another thread iterates never throws
     * ConcurrentModificationException; each iteration sees a snapshot.
     */
    private static final List<Nav.NavListener> listeners = new CopyOnWriteArrayList();
    private static final List<Nav.NavListener> tempListeners = new ArrayList();
    private static final SparseArray<Object> extras = new SparseArray();
    private static final Nav.NavHook defaultHook = new Nav.DefaultNavHook();
    /**
     * Volatile so a hook set on one thread is seen by others; starts as the default hook rather
     * than null.
     */
    private static volatile Nav.NavHook hook = Nav.defaultHook;

    public Nav() {
    }

    public static void addListener(Nav.NavListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Nav.NavListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs before a page is opened with the intent: every listener sees it, and the page opens only
     * if none of them returns false.
     */
    public static boolean beforeNavTo(Intent intent) {
        boolean proceed = true;
        for (Nav.NavListener listener : listeners) {
            proceed &= listener.beforeNavTo(intent);
        }
        return proceed;
    }

    public static class NavHookIntent extends Intent {

        public NavHookIntent() {
        }
    }

    private static final class DefaultNavHook implements Nav.NavHook {

    }

    public interface NavListener {
        /**
         * @return false to stop the navigation
         */
        boolean beforeNavTo(Intent intent);
    }

    public interface NavHook {
    }
}
