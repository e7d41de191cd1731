/*
 * Groups recorders; adds nothing to the control it extends.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

public interface Recorder extends RecordControl {

}
