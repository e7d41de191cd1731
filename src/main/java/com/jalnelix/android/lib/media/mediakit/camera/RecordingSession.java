/*
 * Bridges the render pipeline and the recorders: process runs each camera texture through a beauty
 * pass and then a GPU filter, and onFrame feeds the resulting texture to the segment recorder and
 * the frame renderer. Recorder callbacks build the segment history, which is two parallel lists of
 * file paths and durations. Their sum plus the segment in flight gives the recorded time. When
 * that time passes maxDuration, the recorder is paused, and once the finished segment arrives the
 * segments are combined automatically; saveRecording also starts combining on request. Combiner,
 * recorder and photo events go to every registered RecordCallback, skipping null entries.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.camera.beauty.BeautyFilter;
import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig;
import com.jalnelix.android.lib.media.mediakit.camera.render.FrameRenderer;
import com.jalnelix.android.lib.media.mediakit.camera.storage.PhotoSaver;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.CameraRecorder;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.CombineRecorder;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaCombiner;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.VideoRecorder;
import com.jalnelix.android.lib.media.mediakit.gpuimage.FilterRenderer;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 录制Session，
 */
class RecordingSession implements FrameRenderer.Listener, CombineRecorder.CombineRecorderListener,
        VideoRecorder.VideoRecorderListener {

    /**
     * Second pass after beauty; it also receives the overlay bitmap and the intensity value
     * through setTime.
     */
    private FilterRenderer gpuFilter;// 滤镜
    /**
     * reset replaces this with a fresh instance.
     */
    BeautyFilter beautyFilter = new BeautyFilter();
    private List<CameraController.RecordCallback> listeners = new ArrayList<>();
    // 视频片段记录
    private LinkedList<String> segmentPaths;
    /**
     * Kept parallel to segmentPaths, so entry i of each list describes the same segment and every
     * add or remove touches both lists.
     */
    private LinkedList<Long> segmentDurations;
    /**
     * Equals the sum of segmentDurations after each updateTotalDuration and excludes the segment
     * still being recorded.
     */
    private long totalDuration;// 视频片段的总时长
    /**
     * Progress of the segment in flight, in the same units as totalDuration; every recorder start,
     * error, success and stop callback zeroes it, and so does clearSegments.
     */
    private long currentSegmentDuration;// 当前片段的时长
    /**
     * Read once in the constructor, so later changes to recordMaxMs do not affect this session.
     */
    private long maxDuration;// 最大配置
    /**
     * Display rotation captured when the first segment starts and applied to the combined video.
     */
    private int outputVideoRotation;

    private VideoRecorder recorder;
    private MediaCombiner muxer;
    private FrameRenderer frameRenderer;// 生成最终拍摄结果

    public RecordingSession() {
        segmentPaths = new LinkedList<>();
        segmentDurations = new LinkedList<>();
        totalDuration = 0;
        currentSegmentDuration = 0;
        maxDuration = readMaxDuration();
        outputVideoRotation = 0;
        gpuFilter = new FilterRenderer();

        recorder = new CameraRecorder();
        recorder.setListener(this);
        muxer = new MediaCombiner();
        muxer.setListener(this);

        frameRenderer = new FrameRenderer();
        frameRenderer.setListener(this);
    }

    /**
     * Empty paths and non-positive durations are dropped, so a recorder duration below 1000, which
     * becomes 0 in onSuccess, adds no segment.
     */
    private void addSegment(String path, long duration) {
        if (!TextUtils.isEmpty(path) && duration > 0) {
            segmentPaths.addLast(path);
            segmentDurations.addLast(duration);
            updateTotalDuration();
        }
    }

    /**
     * Recomputed from scratch, so removals and clears keep the total consistent with the list.
     */
    private void updateTotalDuration() {
        totalDuration = 0;
        for (Long duration : segmentDurations) {
            totalDuration += duration;
        }
    }

    public void addListener(CameraController.RecordCallback listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 接收视频帧
     */
    public void onFrame(int textureId, long surfaceTime) {
        if (recorder != null) {
            recorder.onFrame(textureId, surfaceTime);// 录制
        }
        // The same texture id goes to both the recorder and the frame renderer.
        if (frameRenderer != null) {
            frameRenderer.renderFrame(textureId);
        }
    }

    /**
     * 处理视频流（美颜、滤镜）
     */
    public int process(int textureId, int width, int height) {
        // 构建美颜滤镜，并处理
        beautyFilter.setWidth(width);
        // Sizes are set on every frame so that preview size changes reach the beauty pass without
        // a separate call; the beauty output texture is the input of gpuFilter.
        beautyFilter.setHeight(height);
        beautyFilter.setInputWidth(width);
        beautyFilter.setInputHeight(height);
        int beautyTextureId = beautyFilter.render(textureId);

        gpuFilter.setSize(width, height);
        return gpuFilter.process(beautyTextureId);
    }

    public void reset() {
        if (gpuFilter != null) {
            gpuFilter.reset();
        }
        // The new BeautyFilter does not get the smoothing, whitening or ruddiness values that were
        // set earlier through this class.
        beautyFilter.release();
        beautyFilter = new BeautyFilter();
    }

    public void applyFrameSize() {
        // The output width comes from the config's previewHeight and the height from the aspect
        // ratio; resetFrameSize computes the same values but passes them to frameRenderer through
        // setOutputSize.
        int outputWidth = CameraConfig.getInstance().previewHeight;
        // Example: previewHeight 720 at ratio 0.5625 gives 720 x 1280.
        int outputHeight = (int) (outputWidth / CameraConfig.getInstance().aspectRatio);
        recorder.setSize(outputWidth, outputHeight);
        frameRenderer.setSize(outputWidth, outputHeight);
    }

    public void resetFrameSize() {
        int outputWidth = CameraConfig.getInstance().previewHeight;
        int outputHeight = (int) (outputWidth / CameraConfig.getInstance().aspectRatio);
        frameRenderer.setOutputSize(outputWidth, outputHeight);
        recorder.setSize(outputWidth, outputHeight);
    }

    public void setEglContext(EGLContext sharedContext) {
        recorder.setEglContext(sharedContext);
        frameRenderer.setEglContext(sharedContext);
    }

    public void release() {
        // Stops recording and combining but leaves the segment lists and files in place;
        // CameraController.destroy clears those afterwards.
        if (recorder != null) {
            recorder.stop();
        }
        if (muxer != null) {
            muxer.stop();
        }

        if (frameRenderer != null) {
            frameRenderer.release();
        }
    }

    // 录制状态
    public void start() {
        // Rotation is locked only when there are no segments yet, so every segment of one take is
        // combined with the orientation it started with.
        if (getSegmentCount() <= 0) {
            outputVideoRotation = OrientationTracker.getDisplayRotation();
        }
        recorder.start();
    }

    public void pause() {
        recorder.pause();
    }

    public void stop() {
        // An active recording is paused first; then whatever segments are listed are combined.
        if (recorder.isRecording()) {
            pause();
        }
        saveRecording();
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public void setRecordSpeed(float speed) {
        recorder.setSpeed(speed);
    }

    public long getRecordedDuration() {
        // Example: segments of 4000 and 3000 plus 1500 in flight give 8500.
        return totalDuration + currentSegmentDuration;
    }

    public int getSegmentCount() {
        return segmentPaths.size();
    }

    public void saveRecording() {
        // With no segments, nothing happens and no listener is called.
        if (segmentPaths.size() <= 0) {
            return;
        }
        // Inputs are rebuilt on each call in recording order, so repeated calls do not duplicate
        // paths.
        muxer.clearInputPaths();
        for (String segment : segmentPaths) {
            muxer.addInputPath(segment);
        }
        muxer.setOrientation(outputVideoRotation);// 如果手机横屏了，则合成的视频也旋转
        muxer.start();
    }

    public void deleteLastSegment() {
        // Only the bookkeeping is trimmed; the segment's file stays on disk.
        if (segmentPaths.size() > 0) {
            segmentPaths.removeLast();
        }
        if (segmentDurations.size() > 0) {
            segmentDurations.removeLast();
        }
        updateTotalDuration();
    }

    public void clearSegments() {
        // 删除文件
        for (String path : segmentPaths) {
            FileUtils.deletePath(path);
        }
        segmentPaths.clear();
        segmentDurations.clear();
        currentSegmentDuration = 0;
        updateTotalDuration();
    }

    // 最大视频长度
    public int readMaxDuration() {
        return CameraConfig.getInstance().recordMaxMs;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        gpuFilter.setBitmap(bitmap);
    }

    public void setFilterIntensity(float intensity) {
        gpuFilter.setTime(intensity);
    }

    public void setSmoothing(int smoothing) {
        // Integer levels are divided by 10, so a level of 7 becomes 0.7.
        beautyFilter.setSmoothing(smoothing / 10.0f);
    }

    public void setWhitening(int whiting) {
        beautyFilter.setWhitening(whiting / 10.0f);
    }

    public void setRuddiness(int rudd) {
        beautyFilter.setRuddiness(rudd / 10.0f);
    }

    /**
     * 生成最终视频的回调
     */
    @Override
    public void onStart(CombineRecorder recorder) {
        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                listener.onCombineStart();
            }
        }
    }

    @Override
    public void onError(CombineRecorder recorder, Exception exception) {
        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                listener.onGenerateFail(exception);
            }
        }
    }

    @Override
    public void onProgress(CombineRecorder recorder, float progress) {
        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                listener.onGenerateProgress(progress);
            }
        }
    }

    @Override
    public void onSuccess(CombineRecorder recorder, long duration, String outputPath) {
        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                // The duration is divided by 1000 before it reaches listeners; for example,
                // 12,000,000 becomes 12,000.
                listener.onGenerateComplete(outputPath, duration / 1000);
            }
        }
    }

    @Override
    public void onStop(CombineRecorder recorder) {

    }

    /**
     * 录制回调
     */
    @Override
    public void onStart(VideoRecorder recorder) {
        currentSegmentDuration = 0;
        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                listener.onRecordStart();
            }
        }
    }

    @Override
    public void onError(VideoRecorder recorder, Exception exception) {
        currentSegmentDuration = 0;
        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                listener.onRecordFail(exception);
            }
        }
    }

    @Override
    public void onProgress(VideoRecorder recorder, long duration) {
        // Example with maxDuration 60000: a totalDuration of 58000 and a reported 2,500,000 give a
        // currentSegmentDuration of 2500 and a recorded time of 60500. Listeners see 60500, and an
        // active recording is paused.
        currentSegmentDuration = duration / 1000;
        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                listener.onProgress(getRecordedDuration());
            }
        }
        // 超过最大时长时停止录制，并将片段进行合并操作
        if (getRecordedDuration() > maxDuration && isRecording()) {
            pause();
        }
    }

    @Override
    public void onSuccess(VideoRecorder recorder, long duration, String outputPath) {
        // Zeroed before addSegment so that the finished segment is not counted twice by
        // getRecordedDuration.
        currentSegmentDuration = 0;
        addSegment(outputPath, duration / 1000);

        for (CameraController.RecordCallback listener : listeners) {
            if (listener != null) {
                listener.onStop();
            }
        }

        // Reaching the limit, for example after the pause in onProgress, starts combining without
        // any call from the caller.
        if (getRecordedDuration() >= maxDuration) {
            saveRecording();
        }
    }

    @Override
    public void onStop(VideoRecorder recorder) {
        currentSegmentDuration = 0;
    }

    @Override
    public void onBitmapCaptured(Bitmap bitmap) {
        try {
            // The file name uses the current time in milliseconds, which keeps names in the photo
            // directory distinct unless two saves share a millisecond.
            String outputPath = PhotoSaver.getDirectory(MediaKit.getAppContext()) + File.separator + System
                    .currentTimeMillis() + "_Camera" + "_temp.jpg";
            PhotoSaver.saveBitmap(outputPath, bitmap);
            for (CameraController.RecordCallback listener : listeners) {
                if (listener != null) {
                    listener.onPhotoSaved(outputPath);
                }
            }
        } catch (Exception e) {
            // Failures while building the path or saving are printed and reported through
            // onPhotoError instead of thrown; an exception from a listener's onPhotoSaved also
            // lands here.
            e.printStackTrace();
            for (CameraController.RecordCallback listener : listeners) {
                if (listener != null) {
                    listener.onPhotoError(e);
                }
            }
        }
    }
}
