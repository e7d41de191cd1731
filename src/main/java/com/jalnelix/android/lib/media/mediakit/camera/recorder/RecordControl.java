/*
 * Declares the start, pause, stop and recording-state calls recorders share.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

interface RecordControl {

    void start();

    void pause();

    void stop();

    boolean isRecording();
}
