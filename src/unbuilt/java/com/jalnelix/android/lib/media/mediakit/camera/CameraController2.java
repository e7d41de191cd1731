/*
 * Runs a camera preview through camera2 into a detached SurfaceTexture. Construction starts the
 * handler thread the camera callbacks use and picks a camera, preview size, orientation and
 * texture; resumeCamera then rebuilds the texture, wraps it in a Surface and opens the device,
 * whose onOpened callback builds a capture session that repeats a preview request into that
 * Surface. isCameraOpen gates the chain: pauseCamera, closeCamera and switchCamera clear it first,
 * so a device or request arriving after the clear is closed or skipped. openCamera itself does
 * nothing, so resumeCamera is the way to start.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.camera.callback.OnFrameAvailableListener;
import com.jalnelix.android.lib.media.mediakit.camera.callback.OnSurfaceTextureListener;
import com.jalnelix.android.lib.media.mediakit.camera.callback.PreviewCallback;
import com.jalnelix.android.lib.media.mediakit.camera.param.CameraParam;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class CameraController2 extends AbsCameraController implements ICameraController {
    private static final String TAG = "CameraController2";

    /**
     * Facing that initCamera looks for; setFront changes it, and it takes effect on the next
     * initCamera.
     */
    private int cameraLens = CameraCharacteristics.LENS_FACING_BACK;
    private String[] cameraIds;
    private String currentCameraId;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private Surface surface;
    private CameraCaptureSession cameraCaptureSession;
    private CameraCharacteristics cameraCharacteristics;
    private AtomicBoolean isCameraOpen = new AtomicBoolean(false);
    /**
     * These shadow the same-named fields of AbsCameraController: methods here read and write these
     * copies, while the inherited setPreviewSize stores its chosen size in the base copies and in
     * CameraParam.
     */
    private int mOrientation;
    private int mExpectFps     = 30;
    private int mPreviewWidth  = 1280;
    private int mPreviewHeight = 720;

    public CameraController2() {
        cameraHandlerThread = new HandlerThread("wdCamera2");
        cameraHandlerThread.start();
        cameraHandler = new Handler(cameraHandlerThread.getLooper());

        // MediaKit.getAppContext() must be available before construction.
        cameraManager = (CameraManager) MediaKit.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        initCamera();
    }

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            LogUtils.debug("<> camera onOpened");
            // A pause or close that happened while the open was pending cleared the flag, so the
            // late device is closed instead of kept.
            if (!isCameraOpen.get()) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            captureRequestBuilder();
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

    private void captureRequestBuilder() {
        try {
            if (isCameraOpen.get()) {
                // The session has one output, the Surface made in openCamera2, and its callbacks
                // run on cameraHandler.
                cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // closeCamera nulls cameraDevice, so a session configured after a close is
                        // ignored.
                        if (null == cameraDevice) {
                            return;
                        }
                        cameraCaptureSession = session;
                        CaptureRequest captureRequest = createPreviewRequest(false);
                        if (captureRequest != null) {
                            try {
                                // Starts the continuous preview with the torch off; setFlashLight
                                // later replaces this request on the same session.
                                session.setRepeatingRequest(captureRequest, null, cameraHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        LogUtils.debug("<> onConfigureFailed");
                    }
                }, cameraHandler);
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private CaptureRequest createPreviewRequest(boolean isFlash) {
        if (!isCameraOpen.get()) {
            return null;
        }
        try {
            // Continuous-picture autofocus is set on every request, and the flash is either torch
            // or off.
            CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, isFlash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            CaptureRequest previewRequest = previewRequestBuilder.build();
            return previewRequest;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initCamera() {
        try {
            // An empty id list returns before the preview size, orientation and texture are set,
            // leaving mOutputTexture null.
            cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length == 0) {
                return;
            }
            // cameraCharacteristics is reassigned for every camera visited, so when no camera
            // matches the lens it ends on the last one and currentCameraId keeps its previous
            // value.
            for (String cameraId : cameraIds) {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == cameraLens) {
                    currentCameraId = cameraId;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        CameraParam param = CameraParam.getInstance();
        // The expected size from CameraParam is what this class keeps as its preview size and uses
        // for the texture buffer.
        mPreviewWidth = param.expectWidth;
        mPreviewHeight = param.expectHeight;

        setPreviewSize(cameraCharacteristics, mPreviewWidth, mPreviewHeight);
        mOrientation = calculateCameraPreviewOrientation(cameraCharacteristics);
        createTexture();
    }

    private void createTexture() {
        // The previous texture, if any, is released before it is replaced.
        if (mOutputTexture != null) {
            mOutputTexture.release();
        }
        mOutputTexture = createDetachedSurfaceTexture();
        int dataWidth;
        int dataHeight;
        // Example: 1280x720 with orientation 90 gives a 1280x720 buffer; with orientation 0 the
        // sides swap to 720x1280.
        if (mOrientation == 90 || mOrientation == 270) {
            dataWidth = mPreviewWidth;
            dataHeight = mPreviewHeight;
        } else {
            dataWidth = mPreviewHeight;
            dataHeight = mPreviewWidth;
        }
        // Each new texture gets the frame listener again, so resuming after pauseCamera delivers
        // frames once more.
        createOnFrameAvailableListener();
        mOutputTexture.setDefaultBufferSize(dataWidth, dataHeight);
    }

    @Override
    public void openCamera() {
    }

    private void openCamera2() {
        try {
            //先设置surface，再open，不然会导致进入到stateCallback时，因surface为null而抛出空指针异常
            if (surface != null) {
                // The old Surface wraps a texture that createTexture may already have released, so
                // it is dropped and a new one wraps the current texture.
                surface.release();
            }
            surface = new Surface(mOutputTexture);
            if (mSurfaceTextureListener != null) {
                mSurfaceTextureListener.onSurfaceTexturePrepared(mOutputTexture);
            }
            // Set before the open is requested, so onOpened on the handler thread sees it.
            isCameraOpen.set(true);
            cameraManager.openCamera(currentCameraId, stateCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumeCamera() {
        // Order matters: the texture must exist before openCamera2 wraps it in a Surface and hands
        // it to the listener.
        createTexture();
            openCamera2();

    }

    @Override
    public void closeCamera() {
        // Cleared first so an open still pending closes its device when it arrives.
        isCameraOpen.set(false);
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // releaseSurfaceTexture already quits and nulls the handler thread, so the check below
        // finds it null; cameraHandler is nulled here since the base method leaves it.
        releaseSurfaceTexture();
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (cameraHandlerThread != null) {
            cameraHandlerThread.quitSafely();
            cameraHandlerThread = null;
        }
        if (cameraHandler != null) {
            cameraHandler = null;
        }
    }

    @Override
    public void pauseCamera() {
        // The texture and surface are kept. The session is closed and nulled, the device is closed
        // but not nulled, and resume creates new ones.
        isCameraOpen.set(false);
        if (null != mOutputTexture) {
            // Removing the listener stops frame callbacks; the next createTexture attaches one to
            // the new texture.
            mOutputTexture.setOnFrameAvailableListener(null);
        }
        if (cameraCaptureSession != null) {
            cameraCaptureSession.close();
            cameraCaptureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            LogUtils.debug("<> camera pauseCamera");
        }
    }

    @Override
    public void setOnSurfaceTextureListener(OnSurfaceTextureListener listener) {
        mSurfaceTextureListener = listener;
    }

    @Override
    public void setPreviewCallback(PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    @Override
    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        mFrameAvailableListener = listener;
    }

    @Override
    public void switchCamera() {
        // Flips between front and back based on the current camera's facing. It expects an open
        // device and a configured session, both used without null checks; initCamera then picks
        // the new camera, size, orientation and texture before openCamera2 reopens.
        boolean nextFlag = !isFront();
        if (nextFlag != isFront()) {
            setFront(nextFlag);
            cameraCaptureSession.close();
            cameraCaptureSession = null;
            cameraDevice.close();
            isCameraOpen.set(false);
            initCamera();
            LogUtils.debug("<> camera switchCamera");
            openCamera2();
        }
    }

    @Override
    public void setFront(boolean isFront) {
        cameraLens = isFront ?  CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public boolean isFront() {
        // Reads the facing of the camera initCamera last inspected, not cameraLens.
        return cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    @Override
    public boolean canAutoFocus() {
        // Continuous autofocus is set on every preview request.
        return true;
    }

    @Override
    public void setFocusArea(final Rect focusRect) {

    }

    @Override
    public Rect getFocusArea(float x, float y, int width, int height, int coefficient) {
        return null;
    }

    @Override
    public boolean isSupportFlashLight(boolean isFront) {
        return false;
    }

    @Override
    public void setFlashLight(boolean isFlash) {
        // Replaces the repeating request, turning the torch on or off. Nothing happens while the
        // camera is marked closed or no session is configured.
        if (cameraCaptureSession == null) {
            return;
        }
        CaptureRequest captureRequest = createPreviewRequest(isFlash);
        if (captureRequest != null) {
            try {
                cameraCaptureSession.setRepeatingRequest(captureRequest, null, cameraHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Camera.Size isSupportPreviewSize(Pair<Integer, Integer> size) {
        return null;
    }

    @Override
    public int getCameraVersion() {
        return 2;
    }

}
