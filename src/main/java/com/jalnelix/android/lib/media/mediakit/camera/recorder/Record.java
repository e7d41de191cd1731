/*
 * Adds nothing to Progress's lifecycle methods; it only gives recorders a shared type.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

public interface Record extends Progress {

}
