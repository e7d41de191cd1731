/*
 * Contract for a camera device: start, pause, stop and reset, hookup of the frame source and frame
 * listener, front/back switching, torch control, and reads of rotation and preview size.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameListener;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameSource;

/**
 * Camera设备控制接口
 */
public interface CameraControl {
    /**
     * 开启Camera
     */
    void start();
    void reset();
    /**
     * 停止Camera
     */
    void stop();
    /**
     * 停止Camera预览
     */
    void pause();

    void setPreviewTexture(FrameSource frameSource);

    void setListener(FrameListener listener);

    /**
     * 切换前/后置摄像设备
     */
    void switchCamera();

    void setTorch(boolean enable);

    boolean isFrontFacing();

    int getRotation();

    int getPreviewWidth();

    int getPreviewHeight();
}
