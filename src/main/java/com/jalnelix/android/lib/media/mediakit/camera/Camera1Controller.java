/*
 * Opens a Camera1 device facing the chosen way and picks a preview size close to the configured
 * one. It records torch support in the shared CameraConfig and streams the preview into a
 * SurfaceTexture it makes itself. The first start() builds everything; once a camera is open,
 * start() only resumes the preview. stop() releases the camera, while reset() and switchCamera()
 * reopen an open camera by calling stop() and then start(). pause() stops the preview but keeps
 * the camera, so the next start() resumes without choosing size or rotation again.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameListener;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameSource;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 * Camera1 preview controller for devices without Camera2: the preview goes to a detached
 * SurfaceTexture that the FrameSource attaches to its GL context.
 */
class Camera1Controller extends CameraBase implements CameraControl {
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int rotation;

    @Override
    public void start() {
        if (camera != null) {
            camera.startPreview();
            return;
        }
        // Picks the first camera that faces the requested way. If there is none, start() returns
        // quietly with camera still null, and pause(), setTorch() and reset() then do nothing.
        int cameraId = findCamera(facing);
        if (cameraId < 0) {
            return;
        }
        // A fresh handler thread is started on each open, and its handler is stored in the
        // base-class fields.
        backgroundThread = new HandlerThread("wdCamera1");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        camera = Camera.open(cameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The rotation is computed once per open, from the sensor's orientation and the configured
        // display rotation.
        rotation = imageRotation(info);
        Camera.Parameters parameters = camera.getParameters();
        // chooseSize fills previewWidth and previewHeight, which setPreviewSize and the texture
        // buffer size below both use.
        chooseSize(parameters);
        parameters.setPreviewSize(previewWidth, previewHeight);
        List<String> flashModes = parameters.getSupportedFlashModes();
        // This is rewritten on every open; setTorch reads it to decide whether it may change the
        // flash mode.
        CameraConfig.getInstance().flashSupported = flashModes != null
                && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);

        // The texture is made and sized to the preview before the frame source is told of it and
        // before the camera gets it. This lets the source attach it before the first frame
        // arrives.
        surfaceTexture = createDetachedTexture();
        surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
        bindFrameListener();
        if (frameSource != null) {
            frameSource.onTextureReady(surfaceTexture);
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            LogUtils.error(e);
        }
        camera.startPreview();
    }

    /**
     * Reopens the camera when it is open, so new settings take effect.
     */
    @Override
    public void reset() {
        if (camera != null) {
            stop();
            start();
        }
    }

    @Override
    public void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        releaseResources();
    }

    @Override
    public void pause() {
        if (camera != null) {
            camera.stopPreview();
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

    @Override
    public void switchCamera() {
        // Facing toggles even while the camera is closed; in that case the new side is used at the
        // next start().
        facing = isFrontFacing() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (camera != null) {
            stop();
            start();
        }
    }

    @Override
    public void setTorch(boolean enable) {
        // Does nothing when no camera is open or when the last open found no torch flash mode.
        if (camera == null || !CameraConfig.getInstance().flashSupported) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public boolean isFrontFacing() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the index of the first camera with a matching facing, or -1 when none matches or
        // there are no cameras.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The configured size when the camera offers it, else the offered size of the closest area.
     */
    private void chooseSize(Camera.Parameters parameters) {
        // The configured size is the default. If the camera lists no sizes, it stays as is and the
        // target size in the config is left unchanged.
        CameraConfig config = CameraConfig.getInstance();
        previewWidth = config.previewWidth;
        previewHeight = config.previewHeight;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = sizes.get(0);
        long target = (long) previewWidth * previewHeight;
        // Chooses the listed size whose pixel area is closest to the target's. For a 1280x720
        // target (921600), 1280x720 has a difference of 0 and beats 1920x1080 (1152000). Because
        // the comparison is strict, the earliest of equally close sizes wins, so an earlier
        // 720x1280 would beat 1280x720.
        for (Camera.Size size : sizes) {
            if (Math.abs((long) size.width * size.height - target) < Math.abs((long) best.width * best.height - target)) {
                best = size;
            }
        }
        previewWidth = best.width;
        previewHeight = best.height;
        // The size actually chosen is written back as the config's target size.
        config.targetWidth = previewWidth;
        config.targetHeight = previewHeight;
    }

    /**
     * Same rule as CameraBase.computeImageOrientation, from Camera1's sensor info.
     */
    private static int imageRotation(Camera.CameraInfo info) {
        // The configured value is a Surface rotation from 0 to 3, so 1 gives 90 degrees; any
        // larger value counts as 0.
        int degrees = CameraConfig.getInstance().rotation * 90;
        if (CameraConfig.getInstance().rotation > Surface.ROTATION_270) {
            degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the angles are added and then negated. For example,
            // orientation 270 with a display rotation of 90 gives (360 - 360 % 360) % 360 = 0.
            return (360 - (degrees + info.orientation) % 360) % 360;
        }
        // For a back camera the display rotation is subtracted from the sensor's. For example,
        // orientation 90 at rotation 0 gives 90, and at rotation 1 gives 0.
        return (info.orientation - degrees + 360) % 360;
    }
}
