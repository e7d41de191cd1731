/*
 * Gives empty bodies for every RecordListener callback, so listeners need to override only the
 * events they handle.
 */
package com.fenvolin.lib.libxy.vd.record

import com.jalnelix.android.lib.media.mediakit.camera.CameraController.RecordListener

/**
 * The class is abstract even though every member has a body, so it can be used only through
 * subclasses or anonymous objects.
 */
internal abstract class RecordListenerAdapter : RecordListener {
    override fun onFrame() {}

    override fun onFirstFrame() {}

    override fun onRecordStart() {}

    override fun onRecordStartFailed(e: Exception) {}

    override fun onProgress(progress: Float) {}

    override fun onClipFinish(duration: Long) {}

    override fun onRecordFailed(e: Exception) {}

    override fun onMergeFinish(path: String, duration: Long) {}

    override fun onRecordFinish(path: String) {}

    override fun onError(e: Exception) {}
}
