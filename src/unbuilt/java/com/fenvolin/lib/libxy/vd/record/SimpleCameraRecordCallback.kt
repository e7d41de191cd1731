/*
 * Gives every recording and picture callback of WDCamera.CameraRecordCallBack an empty body, so a
 * subclass overrides only the events it handles.
 */
package com.fenvolin.lib.libxy.vd.record

import com.jalnelix.android.lib.media.mediakit.camera.WDCamera

/**
 * It is abstract though it has no abstract members, so it is used only through a subclass.
 */
abstract class SimpleCameraRecordCallback : WDCamera.CameraRecordCallBack {

    override fun onRecordStart() {
    }

    override fun onRecordProcess(timeMs: Long) {
    }

    override fun onRecordFail(e: Exception) {
    }

    override fun onRecordStop() {
    }

    override fun onRecordGenerateStart() {
    }

    override fun onRecordGenerateProcess(percent: Float) {
    }

    override fun onRecordGenerateSuccess(path: String, timeMs: Long) {
    }

    override fun onRecordGenerateFail(e: Exception) {
    }

    override fun onTakePictureFail(e: Exception) {
    }

    override fun onTakePictureSuccess(path: String) {
    }
}
