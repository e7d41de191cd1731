/*
 * Decides whether the device's cameras can be driven through the camera2 API by asking the camera
 * service for every camera id and checking each one's reported hardware level. The one static
 * method answers false for a null context, builds before Lollipop, an empty id list, a blank id,
 * or anything thrown along the way.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public final class CameraApi {

    private static final String TAG = "CameraApi";

    private CameraApi() {
    }

    /**
     * 判断是否支持 Camera2，LEGACY 和 LIMITED 级别的摄像头视为不支持
     */
    public static boolean hasCamera2(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                // Thrown only to reach the Throwable catch below, so a missing camera service also
                // ends as false.
                throw new AssertionError();
            }
            String[] idList = manager.getCameraIdList();
            boolean supported = true;
            if (idList.length == 0) {
                supported = false;
            } else {
                // One rejected camera decides for the whole device: a full back camera with a
                // limited front camera gives false. A camera that reports no hardware level is not
                // rejected.
                for (final String cameraId : idList) {
                    if (cameraId == null || cameraId.trim().isEmpty()) {
                        supported = false;
                        break;
                    }
                    final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    final Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    if (hardwareLevel != null && (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY|| hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)) {
                        supported = false;
                        break;
                    }
                }
            }
            return supported;
        } catch (Throwable ignore) {
        }
        return false;
    }
}
