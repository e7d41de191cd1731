/*
 * Lifecycle of a task that starts, stops, cancels, releases and reports whether it is running.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

interface Progress {
    void start();

    void stop();

    void cancel();

    void release();

    boolean isProgressing();
}
