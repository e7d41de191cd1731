/*
 * Drives a Camera2 device that renders preview frames into a Surface built over the inherited
 * SurfaceTexture. The constructor starts a background handler thread, gets the camera service and
 * picks a camera whose lens facing matches lensFacing. start() prepares the texture buffers and
 * then asks to open the device. onOpened creates a capture session on that one surface, and
 * onConfigured starts a repeating preview request. The opened flag is shared between the caller's
 * thread and the background callbacks: stop, pause and switchCamera clear it, so a late onOpened
 * closes the device instead of using it.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameListener;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameSource;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class Camera2Controller extends CameraBase implements CameraControl {
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraManager cameraManager;
    private String[] cameraIds;
    private String cameraId;
    private int sensorOrientation;
    private Surface surface;
    private int frameRate2 = 30;
    /**
     * Compared with each camera's LENS_FACING in setupCamera; setFront changes it, and the change
     * takes effect only at the next setupCamera.
     */
    private int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    private CameraCaptureSession captureSession;
    /**
     * Atomic because it is written on the caller's thread and read in callbacks that run on
     * backgroundHandler.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * The handler thread must exist before setupCamera(), and MediaKit.getAppContext() must already
     * be set for the camera service lookup.
     */
    public Camera2Controller() {
        backgroundThread = new HandlerThread("wdCamera2");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        cameraManager = (CameraManager) MediaKit.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        setupCamera();
    }

    /**
     * Each callback runs on backgroundHandler, because openCamera passes that handler.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            LogUtils.debug("<> camera onOpened");
            // Opening is asynchronous, so pause or stop may run before this arrives; the device is
            // then closed at once rather than kept.
            if (!opened.get()) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogUtils.debug("<> camera onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogUtils.debug("<> camera onError");
        }
    };

    /**
     * The session is configured with `surface` only. Every request built by createCaptureRequest
     * targets that same surface, because a request target must be one of the session's outputs.
     */
    private void createCaptureSession() {
        try {
            if (opened.get()) {
                cameraDevice.createCaptureSession(Arrays.asList(surface),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // stop() nulls cameraDevice, so a session that finishes
                                // configuring after stop is not stored or started.
                                if (cameraDevice == null) {
                                    return;
                                }
                                captureSession = session;
                                // A new session always starts with the torch off, so torch state
                                // is not carried over a reopen or a switch.
                                CaptureRequest request = createCaptureRequest(false);
                                if (request != null) {
                                    try {
                                        session.setRepeatingRequest(request,
                                                null, backgroundHandler);
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                LogUtils.debug("<> onConfigureFailed");
                            }
                        }, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the flag is cleared or the device refuses access; both callers then skip
     * setRepeatingRequest. The request uses continuous-picture autofocus, and its flash mode is
     * either TORCH or OFF.
     */
    private CaptureRequest createCaptureRequest(boolean torchOn) {
        if (!opened.get()) {
            return null;
        }
        try {
            CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            if (torchOn) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            return requestBuilder.build();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the first id whose facing matches. If none matches, cameraId keeps its earlier value
     * and characteristics ends up holding the last camera that was examined. An empty id list
     * returns before any size or flash setup.
     */
    private void setupCamera() {
        try {
            cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length == 0) {
                return;
            }
            for (String cameraId : cameraIds) {
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
                    this.cameraId = cameraId;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        CameraConfig config = CameraConfig.getInstance();
        previewWidth = config.previewWidth;
        previewHeight = config.previewHeight;

        chooseOutputSize(characteristics, previewWidth, previewHeight);
        // A null FLASH_INFO_AVAILABLE counts as no flash.
        config.flashSupported = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        sensorOrientation = computeImageOrientation(characteristics);
        configureBuffers();
    }

    private void configureBuffers() {
        // Each call releases the earlier texture and makes a new one, at start() and at a switch.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = createDetachedTexture();
        int width, height;
        // The buffer keeps the configured size at 90 or 270 and swaps it otherwise. For example, a
        // 1280x720 preview gives a 1280x720 buffer at 90 but a 720x1280 buffer at 0.
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            width = previewWidth;
            height = previewHeight;
        } else {
            width = previewHeight;
            height = previewWidth;
        }
        bindFrameListener();
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    /**
     * Releases any earlier Surface and wraps the current texture, so a switch that made a new
     * texture also gets a new Surface. frameSource is given the texture before the device opens.
     */
    private void openCamera() {
        try {
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(surfaceTexture);
            if (frameSource != null) {
                frameSource.onTextureReady(surfaceTexture);
            }

            // Set before the open is requested, so session setup in onOpened (on the background
            // thread) passes its check.
            opened.set(true);
            cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * configureBuffers must run first, because openCamera builds its Surface from the texture that
     * configureBuffers creates.
     */
    @Override
    public void start() {
        configureBuffers();
        openCamera();
    }

    @Override
    public void reset() {
    }

    @Override
    public void stop() {
        // The flag is cleared first, so an open that is still pending closes itself in onOpened.
        opened.set(false);
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        releaseResources();

        if (surface != null) {
            surface.release();
            surface = null;
        }
        // After stop the background thread has quit and the handler is gone; later opens or
        // requests would be given a null handler.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
        if (backgroundHandler != null) {
            backgroundHandler = null;
        }
    }

    @Override
    public void pause() {
        // Unlike stop, this keeps the background thread and the Surface. It only detaches the
        // frame listener and closes the session and the device.
        opened.set(false);
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            LogUtils.debug("<> camera pauseCamera");
        }

    }

    @Override
    public void setPreviewTexture(FrameSource frameSource) {
        this.frameSource = frameSource;
    }

    @Override
    public void setListener(FrameListener listener) {
        this.frameListener = listener;
    }

    /**
     * Needs an open device and configured session. It reselects a camera for the new facing, and
     * onOpened then builds a fresh session on the new texture.
     */
    @Override
    public void switchCamera() {
        // isFrontFacing reads the current camera's characteristics, so newFront is the opposite
        // facing.
        boolean newFront = !isFrontFacing();
        if (newFront != isFrontFacing()) {
            setFront(newFront);
            captureSession.close();
            captureSession = null;
            cameraDevice.close();
            opened.set(false);

            // Reselects the camera for the new lensFacing and rebuilds the texture through
            // configureBuffers; openCamera then sets the flag again and makes the Surface.
            setupCamera();
            LogUtils.debug("<> camera switchCamera");
            openCamera();
        }
    }

    public void setFront(boolean front) {
        lensFacing = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public boolean isFrontFacing() {
        // Goes by the characteristics kept from setupCamera, not by lensFacing, so it reflects the
        // camera actually selected.
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public int getRotation() {
        return sensorOrientation;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public void setTorch(boolean enable) {
        // Does nothing until onConfigured has stored a session.
        if (captureSession == null) {
            return;
        }
        // Replaces the repeating request with one that has the same target and autofocus but the
        // chosen flash mode.
        CaptureRequest request = createCaptureRequest(enable);
        if (request != null) {
            try {
                captureSession.setRepeatingRequest(request,
                        null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
