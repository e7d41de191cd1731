/*
 * An action queued on a filter and run at its next draw.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

public interface GLFilterParameter {
    void onFilterParameter();
}
