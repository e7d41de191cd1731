/*
 * Holds the state shared by camera controllers and the helpers they call while setting up a
 * preview: the output SurfaceTexture, the handler thread camera callbacks run on, the listeners
 * frames are forwarded to, and the chosen preview size and orientation. A subclass picks a preview
 * size and orientation from a camera's characteristics, which also writes them into the
 * CameraParam singleton, then creates a detached texture and hooks the frame listener onto it.
 * createOnFrameAvailableListener needs mOutputTexture already set. releaseSurfaceTexture tears
 * down both the texture and the handler thread.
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

import com.jalnelix.android.lib.media.mediakit.camera.callback.OnFrameAvailableListener;
import com.jalnelix.android.lib.media.mediakit.camera.callback.OnSurfaceTextureListener;
import com.jalnelix.android.lib.media.mediakit.camera.callback.PreviewCallback;
import com.jalnelix.android.lib.media.mediakit.camera.param.CameraParam;
import com.jalnelix.android.lib.media.mediakit.camera.utils.SizeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AbsCameraController {
    /**
     * Clockwise degrees, 0, 90, 180 or 270, as computed by calculateCameraPreviewOrientation.
     */
    protected int          mOrientation;
    protected int          mExpectFps     = 30;
    /**
     * These defaults stay until setPreviewSize replaces them with a size the camera offers.
     */
    protected int          mPreviewWidth  = 1280;
    protected int          mPreviewHeight = 720;
    protected SurfaceTexture mOutputTexture;
    protected Handler      cameraHandler;
    protected HandlerThread cameraHandlerThread;
    protected OnSurfaceTextureListener   mSurfaceTextureListener;
    protected OnFrameAvailableListener   mFrameAvailableListener;
    protected PreviewCallback            mPreviewCallback;

    protected SurfaceTexture createDetachedSurfaceTexture() {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // Detaching right away leaves the texture free to be attached to a GL context later with
        // attachToGLContext.
        surfaceTexture.detachFromGLContext();
        return surfaceTexture;
    }

    protected void createOnFrameAvailableListener() {
        // The overload that takes a Handler exists only from API 21, so there frame callbacks run
        // on cameraHandler; older builds use the overload without one.
        if (Build.VERSION.SDK_INT >= 21 ) {
            mOutputTexture.setOnFrameAvailableListener(surfaceTexture -> {
                if (mFrameAvailableListener != null) {
                    mFrameAvailableListener.onFrameAvailable(surfaceTexture);
                }
                if (mPreviewCallback != null) {
                    //TODO 这里应返回原始 Data.
                    mPreviewCallback.onPreviewFrame(null);
                }
            }, cameraHandler);
        } else {
            mOutputTexture.setOnFrameAvailableListener(surfaceTexture -> {
                if (mFrameAvailableListener != null) {
                    mFrameAvailableListener.onFrameAvailable(surfaceTexture);
                }
                if (mPreviewCallback != null) {
                    //TODO 这里应返回原始 Data.
                    mPreviewCallback.onPreviewFrame(null);
                }
            });
        }
    }

    protected int calculateCameraPreviewOrientation(CameraCharacteristics characteristics) {
        // Display rotation comes from CameraParam; any value outside the four Surface constants
        // counts as 0 degrees.
        int rotation = CameraParam.getInstance().rotation;
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int factDegrees = 0;
        int surfaceOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Example: a back sensor at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0; a front
        // sensor at 270 with rotation 0 gives 270, mirrored to 90.
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            factDegrees = (surfaceOrientation + degrees) % 360;
            factDegrees = (360 - factDegrees) % 360;  // compensate the mirror
        } else {  // facing back
            factDegrees = (surfaceOrientation - degrees + 360) % 360;
        }
        return factDegrees;
    }

    //计算相机支持的某个preview比例的最合适的预览size
    protected void setPreviewSize(CameraCharacteristics  cameraCharacteristics, int expectWidth, int expectHeight) {
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Candidates are the sizes the camera can output to a SurfaceHolder; the list wraps that
        // array, so sorting it reorders the array too.
        Size[] sizes = map.getOutputSizes(SurfaceHolder.class);
        List<Size> sizeList = Arrays.asList(sizes);
        Size size = calculateSize(sizeList, expectWidth, expectHeight ,true);
        mPreviewWidth = size.getWidth();
        mPreviewHeight = size.getHeight();
        CameraParam.getInstance().previewWidth = mPreviewWidth;
        CameraParam.getInstance().previewHeight = mPreviewHeight;
    }


    private Size calculateSize(List<Size> sizeList, int expectWidth, int expectHeight , boolean setRatio) {
        // Preference order: the exact size, else the largest-area size SizeUtil accepts as the
        // same ratio, else the largest it accepts as a bigger ratio, else the largest size
        // overall.
        Size retSize = null;
        List<Size> sameRatioSize = new ArrayList<>();
        List<Size> ratioBigEnough = new ArrayList<>();
        // Sorted ascending by area, which makes the last element the largest one for the final
        // fallback.
        sortList(sizeList);
        for (Size size : sizeList) {
            if (SizeUtil.checkSizeSameRatioEnough(size, expectWidth, expectHeight)) {
                sameRatioSize.add(size);
                if (size.getWidth() == expectWidth && size.getHeight() == expectHeight) {
                    //尺寸和比例都满足
                    retSize = size;
                }
            } else if(SizeUtil.checkSizeBigRatioEnough(size, expectWidth, expectHeight)){
                ratioBigEnough.add(size);
            }
        }
        if (retSize != null) {
            //尺寸和比例都满足
            return retSize;
        }
        if (sameRatioSize.size() > 0) {
            //尺寸不满足，比例满足
            retSize = Collections.max(sameRatioSize, new CompareAreaSize());
        }
        if (retSize != null) {
            return retSize;
        }

        if (ratioBigEnough.size() > 0) {
            //找到比期望比例更大的
            retSize = Collections.max(ratioBigEnough, new CompareAreaSize());
        }
        if (retSize != null) {
            return retSize;
        }

        // Only this fallback touches the ratios in CameraParam. Example: 1920x1080 gives 0.5625
        // and keeps 0.5625; 2560x1080 gives about 0.42, passes both tests and ends at 1.0.
        retSize = sizeList.get(sizeList.size() - 1);
        if(setRatio){
            float realRatio = (float) retSize.getHeight() / retSize.getWidth();
            if(realRatio < 0.5625F){
                CameraParam.getInstance().realSupportRatio = 0.75F;
                CameraParam.getInstance().outPutRatio = 0.75F;
                if(realRatio < 0.75F){
                    CameraParam.getInstance().realSupportRatio = 1.0F;
                    CameraParam.getInstance().outPutRatio = 1.0F;
                }
            }else{
                CameraParam.getInstance().realSupportRatio = 0.5625F;
                CameraParam.getInstance().outPutRatio = 0.5625F;
            }
        }

        return retSize;
    }

    private static void sortList(List<Size> sizeList) {
        Collections.sort(sizeList, new CompareAreaSize());
    }

    /**
     * Also stops the handler thread, letting already queued messages finish; cameraHandler itself
     * is left as it is.
     */
    protected void releaseSurfaceTexture() {
        if (mOutputTexture != null) {
            mOutputTexture.release();
            mOutputTexture = null;
        }
        if (cameraHandlerThread != null) {
            cameraHandlerThread.quitSafely();
            cameraHandlerThread = null;
        }
    }

    /**
     * Orders by pixel area (width times height) only, so sizes of equal area compare as equal
     * whatever their shape.
     */
    private static class CompareAreaSize implements Comparator<Size> {
        @Override
        public int compare(Size size1, Size size2) {
            return Long.signum(size1.getWidth() * size1.getHeight() - size2.getWidth() * size2.getHeight());
        }
    }

}
