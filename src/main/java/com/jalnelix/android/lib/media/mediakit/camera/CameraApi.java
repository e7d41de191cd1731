package com.jalnelix.android.lib.media.mediakit.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Static helpers only; cannot be instantiated.
 */
public final class CameraApi {

    private static final String TAG = "CameraApi";

    private CameraApi() {
    }

    /**
     * 判断是否支持 Camera2，LEGACY 和 LIMITED 级别的摄像头视为不支持
     */
    public static boolean hasCamera2(Context context) {
        // A null context reports no Camera2 support.
        if (context == null) {
            return false;
        }
        // Camera2 only exists from API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        // Any Throwable, including the AssertionError for a missing CameraManager and camera
        // access failures, ends in false.
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                throw new AssertionError();
            }
            String[] idList = manager.getCameraIdList();
            boolean notNull = true;
            if (idList.length == 0) {
                notNull = false;
            } else {
                // Every camera must pass. A single blank id or a LEGACY or LIMITED camera makes
                // the whole device report false.
                for (final String str : idList) {
                    if (str == null || str.trim().isEmpty()) {
                        notNull = false;
                        break;
                    }
                    final CameraCharacteristics characteristics = manager.getCameraCharacteristics(str);
                    final Integer iSupportLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    // A camera that reports no hardware level is counted as supported.
                    if (iSupportLevel != null && (iSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY|| iSupportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)) {
                        notNull = false;
                        break;
                    }
                }
            }
            return notNull;
        } catch (Throwable ignore) {
        }
        return false;
    }
}
