/*
 * Shared camera plumbing: a background HandlerThread and Handler, a SurfaceTexture that receives
 * camera frames, and the TextureConsumer and FrameListener each frame is forwarded to. Once
 * surfaceTexture and backgroundHandler are set, bindFrameListener routes every new frame first to
 * the consumer and then to the listener. computeImageOrientation and chooseOutputSize read
 * CameraCharacteristics and write their results into the CameraConfig singleton, which other code
 * also reads. releaseResources frees the texture and stops the thread.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameListener;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameSource;
import com.jalnelix.android.lib.media.mediakit.camera.frame.TextureConsumer;
import com.jalnelix.android.lib.media.mediakit.camera.utils.SizeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraBase {

    protected Handler backgroundHandler;
    protected HandlerThread backgroundThread;
    protected int frameRate = 30;
    /**
     * The preview size stays 1280x720 until chooseOutputSize replaces it.
     */
    protected int previewWidth = 1280;
    protected int previewHeight = 720;
    protected SurfaceTexture surfaceTexture;
    protected FrameSource frameSource;
    protected TextureConsumer consumer;
    protected FrameListener frameListener;

    /**
     * The texture is detached from any GL context right after creation, so a renderer can later
     * bind it with attachToGLContext.
     */
    protected SurfaceTexture createDetachedTexture() {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.detachFromGLContext();
        return texture;
    }

    /**
     * surfaceTexture must be set first. From API 21 frame callbacks run on backgroundHandler's
     * thread; before that only the handler-less overload exists and the platform chooses the
     * thread.
     */
    protected void bindFrameListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            surfaceTexture.setOnFrameAvailableListener(surfaceTextureRef -> {
                dispatchFrame(surfaceTextureRef);
            }, backgroundHandler);
        } else {
            surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
                dispatchFrameLegacy(surfaceTexture);
            });
        }
    }

    private void dispatchFrame(SurfaceTexture surfaceTexture) {
        // Each field is read once into a local, so a consumer or listener cleared by another
        // thread after the null check is never called through a null reference.
        TextureConsumer consumer = this.consumer;
        if (consumer != null) {
            consumer.consume(surfaceTexture);
        }
        FrameListener frameListener = this.frameListener;
        if (frameListener != null) {
            // The listener is told that a frame arrived but receives no frame object.
            frameListener.onFrame(null);
        }
    }

    /**
     * Same steps as dispatchFrame, used by the listener form for releases before API 21.
     */
    private void dispatchFrameLegacy(SurfaceTexture surfaceTexture) {
        TextureConsumer consumer = this.consumer;
        if (consumer != null) {
            consumer.consume(surfaceTexture);
        }
        FrameListener frameListener = this.frameListener;
        if (frameListener != null) {
            frameListener.onFrame(null);
        }
    }

    protected int computeImageOrientation(CameraCharacteristics characteristics) {
        int rotation = CameraConfig.getInstance().rotation;
        int deviceRotation = 0;
        // A rotation value other than the four Surface constants leaves deviceRotation at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                deviceRotation = 0;
                break;
            case Surface.ROTATION_90:
                deviceRotation = 90;
                break;
            case Surface.ROTATION_180:
                deviceRotation = 180;
                break;
            case Surface.ROTATION_270:
                deviceRotation = 270;
                break;
        }
        // Both keys are unboxed from Integer, so characteristics must supply each of them.
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Front lens example: sensor 270 and device 90 give (360 - 360 % 360) % 360 = 0. Back lens
        // example: sensor 90 and device 270 give (90 - 270 + 360) % 360 = 180.
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            return (360 - (deviceRotation + sensorOrientation) % 360) % 360;
        } else {
            // back facing
            return (sensorOrientation - deviceRotation + 360) % 360;
        }
    }


    /**
     * Chooses among the sizes the camera offers for SurfaceHolder output and stores the pick in
     * previewWidth/previewHeight and in CameraConfig targetWidth/targetHeight; adjustSize is true,
     * so the fallback case can also rewrite the CameraConfig aspect ratios. The stream
     * configuration map must be present.
     */
    protected void chooseOutputSize(CameraCharacteristics characteristics, int width, int height) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] mediaRecorderSizes = map.getOutputSizes(SurfaceHolder.class);
        Size largest = selectPreviewSize(Arrays.asList(mediaRecorderSizes), width, height, true);
        previewWidth = largest.getWidth();
        previewHeight = largest.getHeight();
        CameraConfig.getInstance().targetWidth = previewWidth;
        CameraConfig.getInstance().targetHeight = previewHeight;
    }

    /**
     * Tries in order: an exact width and height match among sizes accepted by
     * checkSizeSameRatioEnough, then the largest such size, then the largest size accepted by
     * checkSizeBigRatioEnough, then the largest size of all.
     */
    private Size selectPreviewSize(List<Size> sizes, int width, int height, boolean adjustSize) {
        // Sorting by ascending area puts the largest size last, which the final fallback relies
        // on; that fallback also needs a non-empty list.
        sortSizesByArea(sizes);
        List<Size> bigEnoughWithAspect = new ArrayList<>();
        List<Size> bigEnoughWithoutAspect = new ArrayList<>();
        Size specifiedSize = null;
        for (Size size : sizes) {
            if (SizeUtil.checkSizeSameRatioEnough(size, width, height)) {
                bigEnoughWithAspect.add(size);
                if (size.getWidth() == width && size.getHeight() == height) {
                    specifiedSize = size;
                }
            } else if (SizeUtil.checkSizeBigRatioEnough(size, width, height)) {
                bigEnoughWithoutAspect.add(size);
            }
        }
        if (specifiedSize != null) {
            return specifiedSize;
        }
        Size result = null;
        // Pick the largest of those, assuming we found any
        if (bigEnoughWithAspect.size() > 0) {
            result = Collections.max(bigEnoughWithAspect, new AreaComparator());
        }
        if (result != null) {
            return result;
        }
        // Pick the largest of those with a close aspect ratio, assuming we found any
        if (bigEnoughWithoutAspect.size() > 0) {
            result = Collections.max(bigEnoughWithoutAspect, new AreaComparator());
        }
        if (result != null) {
            return result;
        }
        Size maxSize = sizes.get(sizes.size() - 1);
        if (adjustSize) {
            float ratio = (float) maxSize.getHeight() / maxSize.getWidth();

            // The fallback size's height/width ratio picks both aspect ratios: 2560x1080 gives
            // about 0.42, below 0.5625, and selects 3/4, while 1920x1080 gives exactly 0.5625 and
            // selects 9/16.
            if (ratio < 9f / 16) {
                CameraConfig.getInstance().aspectRatio = 3f / 4;
                CameraConfig.getInstance().previewAspectRatio = 3f / 4;
            } else {
                CameraConfig.getInstance().aspectRatio = 9f / 16;
                CameraConfig.getInstance().previewAspectRatio = 9f / 16;
            }
        }
        return maxSize;
    }

    private static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Long.signum turns the area difference into -1, 0 or 1 for both the sort and
            // Collections.max.
            return Long.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
        }
    }


    private static void sortSizesByArea(List<Size> sizes) {
        Collections.sort(sizes, new AreaComparator());
    }

    protected void releaseResources() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (backgroundThread != null) {
            // quitSafely lets messages that are already due run before the looper stops; nulling
            // both fields makes a repeat call do nothing.
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
    }
}
