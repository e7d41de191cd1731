package com.fenvolin.compat;

/**
 * Lets callers ask whether an activity is dead on any API level.
 */
public interface ActivityCompatJellyBean {
    /**
     * Returns true if the final onDestroy() call has been made
     * on the Activity, so this instance is now dead.
     */
    public boolean isDestroyed();
}
