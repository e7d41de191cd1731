/*
 * Joins a camera controller, an OpenGL renderer and a multimedia action object behind one
 * singleton API for preview, photos and video. Each preview frame from the controller asks the
 * renderer to draw; the renderer hands its EGL context, framebuffers and textures back here, and
 * they pass to the multimedia action for filtering, photos and recording. A TextureView-based
 * preview layout sends its surface lifecycle to the renderer. Owners register with the camera;
 * when the last owner unregisters, everything is torn down and the singleton is cleared, so the
 * next getInstance builds a new one. cameraStarted keeps onStart from opening the camera twice and
 * onResume from resuming a camera that was never opened.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.camera.callback.OnSurfaceTextureListener;
import com.jalnelix.android.lib.media.mediakit.camera.callback.PreviewCallback;
import com.jalnelix.android.lib.media.mediakit.camera.param.CameraParam;
import com.jalnelix.android.lib.media.mediakit.camera.render.CameraRenderer;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterEffectRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterRender;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 入口类
 */
public class WDCamera implements PreviewCallback, TextureView.SurfaceTextureListener, CameraRenderer.CameraRenderCallBack, OnSurfaceTextureListener {
    /**
     * volatile lets the double-checked locking in getInstance see a fully built object; onDestroy
     * sets it back to null.
     */
    private static volatile WDCamera INSTANCE;
    private CameraRenderer mCameraRenderer;
    private ICameraController iCameraController;
    private WDMultimediaAction multimediaAction;
    private CameraPreviewLayout mTextureView;
    private CameraParam mCameraParam;
    /**
     * Owners holding the camera open; when it becomes empty in unRegister, onDestroy runs.
     */
    private List<Object> bindList = new ArrayList<>();
    /**
     * True from the opening in onStart until onStop or onDestroy closes the camera.
     */
    private boolean cameraStarted = false;

    /**
     * Camera2 is used only when asked for and the API level is at least 21 (LOLLIPOP). Enabling
     * the orientation helper creates it here, so MediaKit's app context must exist before the
     * first getInstance.
     */
    private WDCamera(boolean supportCamera2) {
        mCameraParam = CameraParam.getInstance();
        if (supportCamera2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iCameraController = new CameraController2();
        } else {
            iCameraController = new CameraController();
        }
        iCameraController.setPreviewCallback(this);
        iCameraController.setOnSurfaceTextureListener(this);
        multimediaAction = new WDMultimediaAction();
        mCameraRenderer = new CameraRenderer();
        mCameraRenderer.initRenderer();
        mCameraRenderer.setCameraRenderCallBack(this);
        UIOrientationHelper.getInstance().enable();
    }

    /**
     * supportCamera2 matters only for the call that creates the instance; later calls return the
     * existing one and ignore it.
     */
    public static WDCamera getInstance(boolean supportCamera2) {
        if (INSTANCE == null) {
            synchronized (WDCamera.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WDCamera(supportCamera2);
                }

            }
        }
        return INSTANCE;
    }

    /**
     * At a sensor orientation of 90 or 270, width and height swap so the texture stands upright.
     * Height is then recomputed from width and outPutRatio, and the preview height is discarded.
     * For example, a 1280x720 preview at 90 gives width 720, and a ratio of 0.5625 gives height
     * 1280.
     */
    private void adjustOrientation() {


        int width;
        int height;
        if (iCameraController.getOrientation() == 90 || iCameraController.getOrientation() == 270) {
            width = iCameraController.getPreviewHeight();
            height = iCameraController.getPreviewWidth();

        } else {
            width = iCameraController.getPreviewWidth();
            height = iCameraController.getPreviewHeight();

        }

        // The cast truncates, so a quotient that is not whole rounds down.
        height = (int) (width / CameraParam.getInstance().outPutRatio);
        mCameraRenderer.onTextureSizeChanged(width, height);
        multimediaAction.setSize();
    }

    /**
     * Uses the same sizing as adjustOrientation but skips multimediaAction.setSize.
     */
    private void updateTextureSize() {
        int width;
        int height;
        if (iCameraController.getOrientation() == 90 || iCameraController.getOrientation() == 270) {
            width = iCameraController.getPreviewHeight();
            height = iCameraController.getPreviewWidth();

        } else {
            width = iCameraController.getPreviewWidth();
            height = iCameraController.getPreviewHeight();

        }

        height = (int) (width / CameraParam.getInstance().outPutRatio);
        mCameraRenderer.onTextureSizeChanged(width, height);

    }

    public void register(Object object) {
        if (!bindList.contains(object)) {
            bindList.add(object);
        }
    }

    /**
     * Objects that were never registered are ignored. Once the last owner leaves, INSTANCE is null
     * and callers must call getInstance again.
     */
    public void unRegister(Object object) {
        if (bindList.contains(object)) {
            bindList.remove(object);
            if (bindList.size() <= 0) {
                onDestroy();
            }
        }
    }

    /**
     * The camera opens only once per start, but the texture size and the preview ratio are
     * refreshed on every call. The preview view is updated only if getPreview has already created
     * it.
     */
    public void onStart() {
        if (!cameraStarted) {
            iCameraController.openCamera();
            cameraStarted = true;
            iCameraController.setPreviewCallback(this);
        }
        adjustOrientation();
        if (mTextureView != null) {
            mTextureView.setAspectRatio(mCameraParam.outPutRatio);
        }
    }

    /**
     * Reattaches the preview callback that onPause detached; does nothing before onStart has
     * opened the camera.
     */
    public void onResume() {
        if (cameraStarted) {
            iCameraController.resumeCamera();
            iCameraController.setPreviewCallback(this);
        }
    }

    public void onPause() {
        iCameraController.setPreviewCallback(null);
        iCameraController.pauseCamera();
    }

    /**
     * Clearing the flag lets the next onStart open the camera again.
     */
    public void onStop() {
        cameraStarted = false;
        iCameraController.closeCamera();
    }

    /**
     * Closes the camera, releases the multimedia action, deletes the recorded parts and destroys
     * the renderer. It then clears the singleton and disables the orientation helper, which also
     * drops that helper's listeners.
     */
    public void onDestroy() {
        cameraStarted = false;
        iCameraController.closeCamera();
        multimediaAction.release();
        deleteAllRecordParts();
        mCameraRenderer.destroyRenderer();
        INSTANCE = null;
        UIOrientationHelper.getInstance().disable();
    }

    public void switchCamera() {
        iCameraController.switchCamera();
        // Flash is forced off on the front camera; switching back does not turn it on again.
        if (iCameraController.isFront()) {
            CameraParam.getInstance().flashEnable = false;
        }
    }

    /**
     * Toggles the flash flag shared in CameraParam and applies the new value to the controller.
     */
    public void switchFlash() {
        CameraParam.getInstance().flashEnable = !CameraParam.getInstance().flashEnable;
        iCameraController.setFlashLight(CameraParam.getInstance().flashEnable);
    }

    public void takePhoto() {
        multimediaAction.takePhoto();
        // Asks for a draw right away instead of waiting for the next preview frame.
        mCameraRenderer.requestRender();
    }

    public void setBeautyLevel(int beautyLevel) {
        multimediaAction.setBeautyLevel(beautyLevel);
    }

    public void setWhitenessLevel(int whitenessLevel) {
        multimediaAction.setWhitenessLevel(whitenessLevel);
    }

    public void setRuddyLevel(int ruddyLevel) {
        multimediaAction.setRuddyLevel(ruddyLevel);
    }

    public void startRecord() {
        multimediaAction.startRecord();
    }

    public void pauseRecord() {
        multimediaAction.pauseRecord();
    }

    public void stopRecord() {
        multimediaAction.stopRecord();
    }

    /**
     * Order matters: the ratio is stored first, so refreshConfig, the preview view and
     * updateTextureSize all read the new outPutRatio. getPreview creates the view if it does not
     * exist yet.
     */
    public void setAspectRatio(int aspectRatio) {
        mCameraParam.setAspectRatioValue(aspectRatio);
        multimediaAction.refreshConfig();
        getPreview().setAspectRatio(mCameraParam.outPutRatio);
        updateTextureSize();
    }

    public void setFilter(Bitmap filterBitmap) {
        multimediaAction.setFilter(filterBitmap);
    }

    public void setFilterEffect(FilterEffectRender filterEffect) {
        multimediaAction.setFilterEffect(filterEffect);
    }

    public void setFilterEffectValue(Pair<String, Float> value) {
        multimediaAction.setFilterEffectValue(value);
    }

    public void setFilterEffectValues(HashMap<String, Float> values) {
        multimediaAction.setFilterEffectValues(values);
    }

    public void setFilterRender(FilterRender filterRender) {
        multimediaAction.setFilter(filterRender);
    }

    // 设置动态模板滤镜
    public void setDynamicFilter(String dynamicFilterPath) {
        multimediaAction.setDynamicFilter(dynamicFilterPath);
    }

    public void setFilterMixLevel(float mixLevel) {
        multimediaAction.setFilterMixLevel(mixLevel);
    }

    public float getRecordSpeed() {
        return multimediaAction.getRecordSpeed();
    }

    public void setRecordSpeed(float speed) {
        multimediaAction.setRecordSpeed(speed);
    }

    public boolean isRecording() {
        return multimediaAction.isRecording();
    }

    public long getRecordDuration() {
        return multimediaAction.getRecordDuration();
    }

    // 获取录制的视频段数
    public int getRecordPartSize() {
        return multimediaAction.getRecordPartSize();
    }

    public void generateRecord() {
        multimediaAction.generateRecord();
    }

    public void deleteLastRecordPart() {
        multimediaAction.deleteLastRecordPart();
    }

    public void deleteAllRecordParts() {
        multimediaAction.deleteAllRecordParts();
    }

    /**
     * The view is created lazily at a default ratio of 0.5625 (9:16). onEglContextRelease sets it
     * to null, so the next call builds a new one.
     */
    public CameraPreviewLayout getPreview() {
        if (mTextureView == null) {
            mTextureView = new CameraPreviewLayout(MediaKit.getAppContext());
            mTextureView.setAspectRatio(0.5625f);
        }
        // Set on every call, so a returned view always reports its surface events to this object.
        mTextureView.setSurfaceTextureListener(this);
        return mTextureView;
    }

    public void refreshConfig() {
        multimediaAction.refreshConfig();
    }

    public boolean isFront() {
        return iCameraController.isFront();
    }


    /**
     * The frame bytes are not read; each frame only triggers a render.
     */
    @Override
    public void onPreviewFrame(byte[] data) {
        mCameraRenderer.requestRender();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // The renderer receives a Surface wrapped around the view's texture and then its current
        // size.
        mCameraRenderer.onSurfaceCreated(new Surface(surface));
        mCameraRenderer.onSurfaceChanged(width, height);

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mCameraRenderer.onSurfaceChanged(width, height);

        LogUtils.debug("<> WDCamera onSurfaceTextureSizeChanged " + width+"-"+height+" "+((width*1.0f)/height));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mCameraRenderer.onSurfaceOnDestroy();
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void initEglContext(EGLContext eglContext) {
        multimediaAction.initEGLContext(eglContext);
    }

    @Override
    public int onFBOHandler(int fboID, int width, int height) {
        // The value that fboFrame returns goes straight back to the renderer.
        return multimediaAction.fboFrame(fboID, width, height);
    }

    /**
     * Besides releasing the multimedia textures, it drops the preview view, so getPreview makes a
     * new one later.
     */
    @Override
    public void onEglContextRelease() {
        multimediaAction.onTextureRelease();
        if (mTextureView != null) {
            mTextureView.release();
            mTextureView = null;
        }

    }

    @Override
    public void onTextureHandler(int textureId, long timestampNanos) {
        multimediaAction.drawFrame(textureId, timestampNanos);
    }

    @Override
    public void onSurfaceTexturePrepared(SurfaceTexture surfaceTexture) {
        // The controller's camera texture becomes the renderer's input.
        mCameraRenderer.bindInputSurfaceTexture(surfaceTexture);
    }


    public void setOnRecordControllerCallBack(CameraRecordCallBack cameraRecordCallBack) {
        multimediaAction.setCameraRecordCallBack(cameraRecordCallBack);
    }

    public void removeOnRecordControllerCallBack(CameraRecordCallBack cameraRecordCallBack) {
        multimediaAction.removeCameraRecordCallBack(cameraRecordCallBack);
    }

    public int getCameraVersion() {
        return iCameraController.getCameraVersion();
    }

    /**
     * Reports photo results, recording start, progress, stop and failure, and the generation of
     * the joined recording.
     */
    public interface CameraRecordCallBack {
        void onTakePictureFail(Exception e);

        void onTakePictureSuccess(String path);

        void onRecordStart();

        void onRecordProcess(long duration);

        void onRecordStop();

        void onRecordFail(Exception e);

        void onRecordGenerateStart();

        void onRecordGenerateProcess(float progress);

        void onRecordGenerateSuccess(String path, long duration);

        void onRecordGenerateFail(Exception e);
    }

}
