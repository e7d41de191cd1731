/*
 * Single-method callback that signals some work has finished.
 */
package com.fenvolin.lib.libxy.b;

public interface CompletionCallback {

    void onComplete();
}
