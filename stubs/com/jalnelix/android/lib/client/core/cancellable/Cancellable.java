/*
 * Replacement for the maker's HTTP layer (com.jalnelix.android.lib.client.core, not served): a
 * piece of work that can be called off. Only the member thor calls.
 */
package com.jalnelix.android.lib.client.core.cancellable;

public interface Cancellable {

    /**
     * @return true when the work was told to stop
     */
    boolean cancel();
}
