/*
 * Coordinates one shared camera session: it picks a Camera1 or Camera2 device, owns a GL render
 * thread and a RecordingSession, and gives callers controls for preview, torch, beauty, aspect
 * ratio and recording. Camera frames arrive through onFrame and only trigger a render request. The
 * renderer then calls back onProcessFrame, where RecordingSession applies the beauty and filter
 * passes, and onFrameRendered, where the final texture goes to recording. The TextureView from
 * getPreviewLayout reports its SurfaceTexture here, and that becomes the renderer's output
 * surface. destroy tears all of this down and clears the singleton, so the next getInstance builds
 * a fresh controller.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameListener;
import com.jalnelix.android.lib.media.mediakit.camera.frame.FrameSource;
import com.jalnelix.android.lib.media.mediakit.camera.render.CameraRenderer;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍摄界面的控制器，负责管理相机、GL 绘制线程和预览 View。
 * 并对外提供接触相机的接口
 *
 */
public class CameraController implements TextureView.SurfaceTextureListener, FrameSource, FrameListener, CameraRenderer.RenderListener {

    /**
     * 录制信号，托管给上层处理
     */
    public interface RecordCallback {
        /**
         * 开始录制时回调
         */
        void onRecordStart();

        /**
         * 录制进程回调
         *
         * @param duration 当前录制进度
         */
        void onProgress(long duration);

        /**
         * 视频片段合成完成
         *
         * @param path 生成的视频路径
         * @param time 视频时长
         */
        void onGenerateComplete(String path, long time);

        /**
         * 一段录制结束
         */
        default void onStop() {
        }

        /**
         * 录制失败
         */
        void onRecordFail(Exception e);

        /**
         * 开始视频片段合成
         */
        default void onCombineStart() {
        }

        /**
         * 视频片段合成进度
         */
        void onGenerateProgress(float progress);

        /**
         * 视频片段合成出错
         */
        void onGenerateFail(Exception e);

        /**
         * 保存照片成功
         *
         * @param path 保存的位置
         */
        default void onPhotoSaved(String path) {
        }

        /**
         * 保存照片出错
         */
        default void onPhotoError(Exception e) {
        }
    }

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built
     * controller to other threads; destroy resets it to null.
     */
    private static volatile CameraController INSTANCE = null;
    private CameraControl cameraDevice;// 调用Camera
    private RecordingSession recordingSession;
    private CameraRenderer frameProcessor;// GL绘制线程
    private CameraConfig settings;

    private CameraPreviewLayout previewLayout;// 预览View
    /**
     * Set by startPreview and cleared by pausePreview and destroy; resumePreview restarts the
     * device only while this is set.
     */
    private boolean previewStarted;
    private List<Object> pendingListeners = new ArrayList<>();

    /**
     * The isNewCameraAPI flag only matters on the call that creates the instance; later calls
     * return the existing controller whatever they pass.
     */
    public static CameraController getInstance(boolean isNewCameraAPI) {
        if (INSTANCE == null) {
            synchronized (CameraController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CameraController(isNewCameraAPI);
                }
            }
        }
        return INSTANCE;
    }

    private CameraController(boolean isNewCameraAPI) {
        previewStarted = false;
        settings = CameraConfig.getInstance();
        // Camera2 is chosen only when it is requested and the OS is API 21 or newer; in every
        // other case Camera1 is used.
        if (isNewCameraAPI && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            this.cameraDevice = new Camera2Controller();
        } else {
            this.cameraDevice = new Camera1Controller();
        }
        this.cameraDevice.setListener(this);
        this.cameraDevice.setPreviewTexture(this);
        recordingSession = new RecordingSession();
        frameProcessor = new CameraRenderer();
        // The render thread starts at construction and is stopped only in destroy, so it outlives
        // pausePreview and release.
        frameProcessor.startRenderThread();
        frameProcessor.setRenderListener(this);
        // Enabled here and disabled in destroy; RecordingSession reads the display rotation from
        // it when the first segment starts.
        OrientationTracker.getInstance().enable();
    }

    // 按相机旋转方向计算渲染尺寸，并同步录制尺寸
    private void configurePreviewSize() {
        int previewWidth;
        // At rotation 90 or 270 the device preview dimensions are swapped. Example: a 1280x720
        // preview at rotation 90 gives width 720, and at aspect ratio 9/16 the height is 720 /
        // 0.5625 = 1280.
        if (cameraDevice.getRotation() != 90 && cameraDevice.getRotation() != 270) {
            previewWidth = cameraDevice.getPreviewWidth();
        } else {
            previewWidth = cameraDevice.getPreviewHeight();
        }
        int previewHeight = (int) (previewWidth / CameraConfig.getInstance().aspectRatio);
        frameProcessor.onInputSizeChanged(previewWidth, previewHeight);
        // Besides the render input size, this also refreshes the recorder and frame renderer
        // output size from CameraConfig.
        recordingSession.applyFrameSize();
    }

    /**
     * Same size calculation as configurePreviewSize but without the recording output size, which
     * setAspectRatioMode updates separately through resetFrameSize.
     */
    private void applyPreviewSize() {
        int previewWidth;
        if (cameraDevice.getRotation() != 90 && cameraDevice.getRotation() != 270) {
            previewWidth = cameraDevice.getPreviewWidth();
        } else {
            previewWidth = cameraDevice.getPreviewHeight();
        }
        int previewHeight = (int) (previewWidth / CameraConfig.getInstance().aspectRatio);
        frameProcessor.onInputSizeChanged(previewWidth, previewHeight);
    }

    public void startPreview() {
        // The first start after construction or pausePreview resets the device and re-attaches
        // this controller as listener, which release detaches; sizes are recomputed on every call.
        if (!previewStarted) {
            this.cameraDevice.reset();
            previewStarted = true;
            cameraDevice.setListener(this);
        }

        configurePreviewSize();
        if (previewLayout != null) {
            previewLayout.setAspectRatio(settings.aspectRatio);
        }
    }

    public void resumePreview() {
        if (previewStarted) {
            this.cameraDevice.start();
            cameraDevice.setListener(this);
        }
    }

    public void pausePreview() {
        // With the flag cleared, a later resumePreview does nothing, so startPreview is the way to
        // bring the camera back.
        previewStarted = false;
        this.cameraDevice.stop();
    }

    public void release() {
        // The listener is detached before pausing, but previewStarted stays set, so resumePreview
        // can restart the device and re-attach it.
        cameraDevice.setListener(null);
        cameraDevice.pause();
    }

    public void destroy() {
        previewStarted = false;
        // The camera stops first so no more frames arrive, then recording is released and segment
        // files are deleted, then the render thread stops.
        cameraDevice.stop();
        recordingSession.release();
        clearSegments();
        frameProcessor.stopRenderThread();
        INSTANCE = null;
        OrientationTracker.getInstance().disable();
    }

    public void switchCamera() {
        cameraDevice.switchCamera();
        // Switching to the front camera forces the shared torch flag off, so the next toggleTorch
        // starts from a known state.
        if (cameraDevice.isFrontFacing()) {
            CameraConfig.getInstance().torchOn = false;
        }
    }

    public void toggleTorch() {
        // The flag lives in the shared CameraConfig; it is flipped first and then pushed to the
        // device.
        CameraConfig.getInstance().torchOn = !CameraConfig.getInstance().torchOn;
        cameraDevice.setTorch(CameraConfig.getInstance().torchOn);
    }

    public void setSmoothing(int smoothing) {
        recordingSession.setSmoothing(smoothing);
    }

    public void setWhitening(int whiting) {
        recordingSession.setWhitening(whiting);
    }

    public void setRuddiness(int rudd) {
        recordingSession.setRuddiness(rudd);
    }

    // 录制 /////////////////////////////////////////////////////////
    public void startRecording() {
        recordingSession.start();
    }

    public void pauseRecording() {
        recordingSession.pause();
    }

    public void stopRecording() {
        recordingSession.stop();
    }

    public void setRecordSpeed(float speed) {
        recordingSession.setRecordSpeed(speed);
    }

    public void setFilterIntensity(float intensity) {
        recordingSession.setFilterIntensity(intensity);
    }

    public boolean isRecording() {
        return recordingSession.isRecording();
    }

    public long getRecordedDuration() {
        return recordingSession.getRecordedDuration();
    }

    public int getSegmentCount() {
        return recordingSession.getSegmentCount();
    }

    public void saveRecording() {
        recordingSession.saveRecording();
    }

    public void deleteLastSegment() {
        recordingSession.deleteLastSegment();
    }

    public void clearSegments() {
        recordingSession.clearSegments();
    }

    // 设置宽度比 ///////////////////////////////////////////////////
    public void setAspectRatioMode(int aspectRatioMode) {
        // The config ratio must change first, because resetFrameSize, the layout and
        // applyPreviewSize all read it; getPreviewLayout creates the view if none exists.
        settings.setAspectRatio(aspectRatioMode);
        recordingSession.resetFrameSize();
        getPreviewLayout().setAspectRatio(settings.aspectRatio);
        applyPreviewSize();
    }

    // 设置特效 ///////////////////////////////////////////////////
    public void setOverlayBitmap(Bitmap bitmap) {
        recordingSession.setOverlayBitmap(bitmap);
    }

    // 预览View ///////////////////////////////////////////////////
    public CameraPreviewLayout getPreviewLayout() {
        // Created lazily with a default 9:16 ratio; onRelease drops it, so the next call makes a
        // new view. The surface listener is set on every call.
        if (previewLayout == null) {
            previewLayout = new CameraPreviewLayout(MediaKit.getAppContext());
            previewLayout.setAspectRatio(9.f / 16.f);
        }
        previewLayout.setSurfaceTextureListener(this);
        return previewLayout;
    }

    /**
     * 添加录制回调
     */
    public void setRecordListener(RecordCallback recordListener) {
        // The session keeps listeners and ignores null or duplicate ones; no method here removes a
        // listener.
        recordingSession.addListener(recordListener);
    }

    // TextureView.SurfaceTextureListener /////////////////////////

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        // The SurfaceTexture is wrapped in a Surface that becomes the renderer's output, and the
        // initial view size follows at once.
        this.frameProcessor.onSurfaceCreated(new Surface(st));
        this.frameProcessor.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        this.frameProcessor.onSurfaceChanged(width, height);
        LogUtils.debug("<> WDCamera onSurfaceTextureSizeChanged " + width + "-" + height + " " + (float) width / height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Rendering is paused before returning true, which tells the TextureView it may release
        // the SurfaceTexture itself.
        frameProcessor.pauseRendering();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    // FrameListener ///////////////////////////////////////////////
    @Override
    public void onFrame(byte[] data) {
        // The frame bytes are not used; each frame only requests a render on the GL thread.
        frameProcessor.requestRender();
    }

    // CameraRenderer.RenderListener ///////////////////////////////////
    @Override
    public void onTextureReady(SurfaceTexture st) {
        frameProcessor.setSurfaceTexture(st);
    }

    @Override
    public void onEglContextReady(EGLContext eglContext) {
        // The render thread's EGL context goes to the recorder and frame renderer, which later
        // receive texture ids from that context in onFrameRendered.
        recordingSession.setEglContext(eglContext);
    }

    @Override
    public int onProcessFrame(int textureId, int width, int height) {
        // The texture id after the beauty and filter passes is handed back to the renderer.
        return recordingSession.process(textureId, width, height);
    }

    @Override
    public void onFrameRendered(int textureId, long surfaceTime) {
        recordingSession.onFrame(textureId, surfaceTime);
    }

    @Override
    public void onRelease() {
        // Filters are reset and the preview view is dropped, so the next getPreviewLayout creates
        // a fresh view.
        recordingSession.reset();
        if (previewLayout != null) {
            previewLayout.release();
            previewLayout = null;
        }
    }
}
