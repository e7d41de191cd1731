/*
 * Holds one shared, mutable set of camera, preview, crop, effect and recording settings.
 * getInstance and create both return the same instance, built eagerly, whose constructor seeds
 * defaults through resetDefaults. Other code reads and writes the public fields directly; the
 * renderer, for example, reads targetWidth, targetHeight, currentAspectRatio and aspectRatio on
 * every frame. setAspectRatio switches between three fixed ratios, recomputes the crop size from
 * targetWidth and tells an AspectListener how far the ratio moved.
 */
package com.jalnelix.android.lib.media.mediakit.camera.config;

import com.jalnelix.android.lib.media.mediakit.camera.callback.CameraCallback;
import com.jalnelix.android.lib.media.mediakit.camera.callback.FrameFilter;
import com.jalnelix.android.lib.media.mediakit.camera.callback.FpsListener;
import com.jalnelix.android.lib.media.mediakit.camera.callback.SizeSelector;
import com.jalnelix.android.lib.media.mediakit.camera.listener.AspectListener;

/**
 * 录制的配置信息
 */
public final class CameraConfig {
    /**
     * Created when the class loads; every caller gets this one object, so a change made anywhere
     * is seen everywhere.
     */
    private static final CameraConfig INSTANCE = new CameraConfig();

    private CameraConfig() {
        resetDefaults();
    }

    /**
     * Field initializers have already run by now. aspectRatio, previewAspectRatio, cropWidth,
     * cropHeight, flashSupported, aspectListener and stopTimeoutMs are not touched here, so they
     * keep their initializer values.
     */
    private void resetDefaults() {
        // 当前宽高比
        currentAspectRatio = defaultAspectRatio;
        flipHorizontal = false;
        flipVertical = false;
        frameRate = 30;
        rotation = 0;
        cropX = 0;
        previewWidth = 1280;
        previewHeight = 720;
        targetWidth = 0;
        targetHeight = 0;
        legacyOffsetX = 0;
        legacyOffsetY = 0;
        hdr = false;
        exposure = 0;
        antiShake = true;
        zoom = 0;
        lowLight = false;
        multiSample = false;
        focusDelayMs = 1000;
        continuousFocus = true;
        // 60 * 1000 = 60000 ms, which is 60 seconds; the minimum is 3000 ms.
        recordMaxMs = 60 * 1000;
        recordMinMs = 3 * 1000;
        autoFocus = true;
        torchOn = false;
        stabilization = false;
        faceDetection = false;
        // Camera.CameraInfo.CAMERA_FACING_FRONT = 1, BACK = 0
        cameraFacing = -1;
        cameraCallback = null;
        frameFilter = null;
        sizeSelector = null;
        fpsListener = null;
        recording = false;
        paused = false;
    }

    public static CameraConfig getInstance() {
        return INSTANCE;
    }

    public static CameraConfig create() {
        return INSTANCE;
    }

    /**
     * 切换宽高比
     *
     * @param index 0 --> 9:16 , 1 --> 3:4 , 2 --> 1:1
     */
    public void setAspectRatio(int index) {
        // Saved before the change so the listener gets a signed difference: going from 9:16
        // (0.5625) to 1:1 reports +0.4375.
        float lastAspectRatio = aspectRatio;
        // An index outside 0..2 keeps the old ratio but still recomputes the crop and notifies,
        // with a difference of 0 if aspectRatio already matched.
        if (index == 0) {
            currentAspectRatio = (9f / 16f);
        } else if (index == 1) {
            currentAspectRatio = (3f / 4f);
        } else if (index == 2) {
            currentAspectRatio = (1f / 1f);
        }
        cropWidth = targetWidth;
        // Height equals width divided by the width/height ratio: a targetWidth of 720 at 3:4
        // (0.75) gives a cropHeight of 960. A targetWidth of 0 gives 0 for both.
        cropHeight = (int) (cropWidth / currentAspectRatio);
        aspectRatio = currentAspectRatio;
        if (aspectListener != null) {
            aspectListener.onAspectChanged(aspectRatio - lastAspectRatio);
        }
    }

    /**
     * This is the value resetDefaults restores into currentAspectRatio.
     */
    public final float defaultAspectRatio = 9f / 16f;
    public float currentAspectRatio = defaultAspectRatio;
    /**
     * 宽高比
     */
    public float aspectRatio = 0.5625f;
    public float previewAspectRatio = 0.5625f;
    public AspectListener aspectListener;
    /**
     * 设备预览方向
     */
    public int rotation;
    /**
     * 水平翻转
     */
    public boolean flipHorizontal;
    /**
     * 垂直翻转
     */
    public boolean flipVertical;
    /**
     * OES纹理裁剪区域，裁剪后的纹理宽度
     */
    public int cropWidth;
    /**
     * OES纹理裁剪区域，裁剪后的纹理高度
     */
    public int cropHeight;

    /**
     * 设备预览宽高
     */
    public int previewWidth;
    public int previewHeight;

    /**
     * 画面处理相关参数
     */
    public int targetWidth;
    public int targetHeight;
    public int cropX;
    @Deprecated
    public int legacyOffsetX;
    @Deprecated
    public int legacyOffsetY;

    /**
     * 相机配置相关参数
     */
    public int cameraFacing;

    /**
     * HDR
     */
    public boolean hdr;
    /**
     * 曝光度
     */
    public int exposure;
    /**
     * 抗抖动
     */
    public boolean antiShake;
    /**
     * 缩放率
     */
    public int zoom;
    /**
     * 低光
     */
    public boolean lowLight;
    /**
     * 多次采样
     */
    public boolean multiSample;
    /**
     * 焦点
     */
    public boolean autoFocus;
    /**
     * 手电筒
     */
    public boolean torchOn;
    /**
     * 当前相机是否有闪光灯，打开相机时设置
     */
    public boolean flashSupported;
    /**
     * 稳定
     */
    public boolean stabilization;
    /**
     * 脸部检测
     */
    public boolean faceDetection;
    public boolean continuousFocus;
    /**
     * Default is 1000 ms.
     */
    public int focusDelayMs;
    /**
     * 视频最大录制时长，默认60秒。可根据业务定制
     */
    public int recordMaxMs;
    /**
     * 视频最小录制时长，默认3秒。可根据业务定制
     */
    public int recordMinMs;
    /**
     * 相机回调
     */
    public CameraCallback cameraCallback;
    public FrameFilter frameFilter;
    public SizeSelector sizeSelector;
    public FpsListener fpsListener;

    /**
     * 状态标记
     */
    public boolean recording;
    public boolean paused;
    /**
     * Reset to 30 by resetDefaults.
     */
    public int frameRate;
    /**
     * 超时时长（毫秒），默认6秒
     */
    public int stopTimeoutMs = 6000;
}
