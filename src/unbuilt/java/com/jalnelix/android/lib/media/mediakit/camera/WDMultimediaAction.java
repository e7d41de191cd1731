/*
 * Manages segmented camera video recording, photo capture and GPU filtering for each preview
 * frame. fboFrame runs a camera texture through the beauty filter and then the GPU image
 * processor. drawFrame hands a texture and its timestamp to the segment recorder and the image
 * reader. Recorder callbacks store each finished segment's path and duration in two parallel
 * lists. generateRecord passes those paths to the combiner, and combiner, recorder and image
 * events are forwarded to every registered CameraRecordCallBack. initEGLContext shares the
 * renderer's EGL context with the recorder and reader, and setSize or refreshConfig gives both of
 * them the output size.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.util.Pair;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.camera.beauty.BeautyFilter;
import com.jalnelix.android.lib.media.mediakit.camera.param.CameraParam;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaCombiner;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.MediaRecord;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.WDMediaCombiner;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.WDMediaRecord;
import com.jalnelix.android.lib.media.mediakit.camera.render.GLImageReader;
import com.jalnelix.android.lib.media.mediakit.camera.utils.FileUtil;
import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuImageProcessor;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.DynamicRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterEffectRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterRender;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 视频录制管理实现类
 */
class WDMultimediaAction implements IMultimediaAction,
        MediaRecord.MediaRecordCallBack, MediaCombiner.MediaCombineCallBack, GLImageReader.ImageReceiveListener {
    /**
     * Every recorder, combiner and image event is sent to each entry in the order it was added;
     * setCameraRecordCallBack keeps out null and duplicate entries.
     */
    private List<WDCamera.CameraRecordCallBack> cameraRecordCallBacks = new ArrayList<>();

    /**
     * Runs first in fboFrame; onTextureRelease swaps in a new instance, so later setter calls
     * reach that new object.
     */
    BeautyFilter beautyFilter = new BeautyFilter();

    private MediaRecord mediaRecord;
    private GLImageReader glImageReader;
    private WDMediaCombiner mediaCombiner;

    //录制多段结束后的文件路径
    private LinkedList<String> recordPathList = new LinkedList<>();
    /**
     * Duration in milliseconds of each stored segment, kept at the same index and length as
     * recordPathList because addRecordPart and the delete methods change both lists together.
     */
    private LinkedList<Long> recordTimeList = new LinkedList<>();
    //已录制的分段时长 毫秒
    private long recordPartDurationMs = 0;
    //当前正在录制的分段时长 毫秒
    private long recordingTimeMs = 0;
    //录制最大时长
    private long maxDurationMs = getMaxDuration();

    /**
     * Set only when the first segment starts, so the combined video uses the rotation from that
     * moment even if the device turns between segments.
     */
    private int outputVideoRotation = 0;

    private GpuImageProcessor mGpuImageProcessor;

    /**
     * Registers this object as the callback of the recorder, combiner and image reader, so their
     * events come back through the onRecord*, onCombine* and onImageReceive methods below.
     */
    public WDMultimediaAction() {
        mGpuImageProcessor = new GpuImageProcessor();
        // 录制状态相关监听
        mediaRecord = new WDMediaRecord();
        mediaRecord.setMediaRecordCallBack(this);
        mediaCombiner = new WDMediaCombiner();
        mediaCombiner.setMediaCombineCallBack(this);
        glImageReader = new GLImageReader();
        glImageReader.setListener(this);
    }

    /**
     * Skips an empty path or a duration of zero or less, so a failed or zero-length segment never
     * enters either list. After appending, the stored total is recomputed.
     */
    private void addRecordPart(String outputFilePath, long part) {
        if (!TextUtils.isEmpty(outputFilePath) && part > 0) {
            recordPathList.addLast(outputFilePath);
            recordTimeList.addLast(part);
            calculatePartDuration();
        }
    }

    /**
     * Sums the list from scratch instead of adjusting the old total, so it stays correct after
     * removals; segments of 1200 and 800 give 2000.
     */
    private void calculatePartDuration() {
        recordPartDurationMs = 0;
        for (Long time : recordTimeList) {
            recordPartDurationMs += time;
        }
    }

    public void setCameraRecordCallBack(WDCamera.CameraRecordCallBack cameraRecordCallBack) {
        if (cameraRecordCallBack != null && !cameraRecordCallBacks.contains(cameraRecordCallBack)) {
            cameraRecordCallBacks.add(cameraRecordCallBack);
        }
    }


    public void removeCameraRecordCallBack(WDCamera.CameraRecordCallBack cameraRecordCallBack) {
        if (cameraRecordCallBack != null && cameraRecordCallBacks.contains(cameraRecordCallBack)) {
            cameraRecordCallBacks.remove(cameraRecordCallBack);
        }
    }

    /**
     * Sends the same texture to the video encoder, which needs the timestamp, and to the image
     * reader, which uses it for takePhoto.
     */
    public void drawFrame(int textureId, long timeStamp) {
        if (mediaRecord != null) {
            mediaRecord.updateVideoFrame(textureId, timeStamp);
        }
        if (glImageReader != null) {
            glImageReader.drawFrame(textureId);
        }
    }

    /**
     * Makes two passes at viewport size, with texture size also set to the viewport. The beauty
     * filter first renders the camera texture into a new texture. The GPU processor then applies
     * the filter, effect and dynamic renders to it, and the id of that last texture is returned.
     */
    public int fboFrame(int oesTexture, int viewPortWidth, int viewPortHeight) {
        beautyFilter.setViewWidth(viewPortWidth);
        beautyFilter.setViewHeight(viewPortHeight);
        beautyFilter.setTextureWidth(viewPortWidth);
        beautyFilter.setTextureHeight(viewPortHeight);
        int textureId = beautyFilter.drawTexture(oesTexture);
        mGpuImageProcessor.setViewPortSize(viewPortWidth, viewPortHeight);
        int renderTexture = mGpuImageProcessor.renderToTexture(textureId);

        return renderTexture;
    }

    /**
     * After release, the old BeautyFilter is replaced by a new one. Levels set earlier through
     * setBeautyLevel, setWhitenessLevel and setRuddyLevel were applied to the old instance and
     * must be set again.
     */
    public void onTextureRelease() {
        if (mGpuImageProcessor != null) {
            mGpuImageProcessor.release();
        }
        beautyFilter.release();
        beautyFilter = new BeautyFilter();
    }

    /**
     * Output width is the preview height, since the preview sides are swapped. Height is then
     * derived from width and outPutRatio, replacing the swapped value. For example, a preview
     * height of 720 and a ratio of 0.5625 give a height of 1280, with any fraction cut off by the
     * int cast.
     */
    public void setSize() {
        int width = CameraParam.getInstance().previewHeight;
        int height = CameraParam.getInstance().previewWidth;
        height = (int) (width / CameraParam.getInstance().outPutRatio);
        mediaRecord.setVideoSize(width, height);
        glImageReader.setImageSize(width, height);
    }

    /**
     * Same size calculation as setSize, but the reader is reset through restImageSize before the
     * recorder gets the new size.
     */
    public void refreshConfig() {
        int width = CameraParam.getInstance().previewHeight;
        int height = CameraParam.getInstance().previewWidth;
        height = (int) (width / CameraParam.getInstance().outPutRatio);

        glImageReader.restImageSize(width, height);
        mediaRecord.setVideoSize(width, height);
    }

    /**
     * Both consumers get the renderer's EGL context so they can use textures drawn in it.
     */
    public void initEGLContext(EGLContext eglContext) {
        mediaRecord.setEGLContext(eglContext);
        glImageReader.setEGLContext(eglContext);
    }

    public void release() {
        if (mediaRecord != null) {
            mediaRecord.release();
        }
        if (mediaCombiner != null) {
            mediaCombiner.release();
        }
        if (glImageReader != null) {
            glImageReader.release();
        }
    }


    /**
     * 开始录制
     */
    @Override
    public void startRecord() {
        // Rotation is captured only when no segment is stored yet, so it is taken at the start of
        // the first segment.
        if (getRecordPartSize() <= 0) {
            outputVideoRotation = UIOrientationHelper.getImageRotation();
        }
        mediaRecord.start();
    }

    /**
     * 暂停录制
     */
    @Override
    public void pauseRecord() {
        // Ends only the current segment; it is stored when the recorder reports onRecordSuccess.
        mediaRecord.stop();
    }

    /**
     * 停止录制并生成最终的录制视频
     */
    @Override
    public void stopRecord() {
        // generateRecord combines the segments that are in recordPathList at the moment it runs.
        if (this.mediaRecord.isProgressing()) {
            pauseRecord();
        }
        generateRecord();
    }

    @Override
    public boolean isRecording() {
        return this.mediaRecord.isProgressing();
    }

    @Override
    public void takePhoto() {
        if (glImageReader != null) {
            glImageReader.takePicture();
        }
    }

    /**
     * 获取录制速度
     */
    @Override
    public float getRecordSpeed() {
        return this.mediaRecord.getRecordSpeed();
    }

    /**
     * 设置录制速度
     *
     * @param recordSpeed 录制速度
     */
    @Override
    public void setRecordSpeed(float recordSpeed) {
        this.mediaRecord.setRecordSpeed(recordSpeed);
    }

    /**
     * 已录制时长 单位 毫秒
     */
    @Override
    public long getRecordDuration() {
        // Adds stored segments and the one in progress; 2000 stored plus 1500 recording gives
        // 3500.
        return recordPartDurationMs + recordingTimeMs;
    }

    /**
     * 录制分段数
     */
    @Override
    public int getRecordPartSize() {
        return recordPathList.size();
    }

    /**
     * 合成录制视频文件
     */
    @Override
    public void generateRecord() {
        // With no segments it returns at once and no combine callback fires. The combiner's
        // sources are cleared first, so repeated calls do not add the same paths twice.
        if (recordPathList.size() <= 0) {
            return;
        }
        mediaCombiner.clearDataSource();
        Iterator<String> iterator = recordPathList.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            mediaCombiner.addDataSource(path);
        }
        mediaCombiner.setOutputRotation(outputVideoRotation);
        mediaCombiner.start();
    }

    /**
     * 删除上一段录制视频
     */
    @Override
    public void deleteLastRecordPart() {
        // Only removes list entries; unlike deleteAllRecordParts, the segment file stays on disk.
        if (recordPathList.size() > 0) {
            recordPathList.removeLast();
        }
        if (recordTimeList.size() > 0) {
            recordTimeList.removeLast();
        }
        calculatePartDuration();
    }

    /**
     * 删除所有录制视频
     */
    @Override
    public void deleteAllRecordParts() {
        // Deletes each segment file, then empties both lists and resets the current segment time
        // so getRecordDuration returns 0.
        Iterator<String> iterator = recordPathList.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            FileUtils.deletePath(path);
        }
        recordPathList.clear();
        recordTimeList.clear();
        recordingTimeMs = 0;
        calculatePartDuration();
    }

    /**
     * 最短录像 毫秒
     */
    @Override
    public int getMinDuration() {
        return CameraParam.getInstance().minDuration;
    }

    /**
     * 最大录像 毫秒
     */
    @Override
    public int getMaxDuration() {
        return CameraParam.getInstance().maxDuration;
    }

    @Override
    public int getDuration() {
        // Always returns 0.
        return 0;
    }

    @Override
    public void setFilter(Bitmap bitmap) {
        mGpuImageProcessor.setFilterBitmap(bitmap);
    }

    @Override
    public void setFilter(FilterRender filterRender) {
        mGpuImageProcessor.setFilterRender(filterRender);
    }

    @Override
    public void setFilterEffect(FilterEffectRender render) {
        mGpuImageProcessor.setFilterEffectRender(render);
    }

    @Override
    public void setFilterEffectValue(Pair<String, Float> effectValue) {
        mGpuImageProcessor.setEffectValue(effectValue);
    }

    @Override
    public void setFilterEffectValues(HashMap<String, Float> effectValues) {
        mGpuImageProcessor.setEffectValues(effectValues);
    }

    @Override
    public void setFilterMixLevel(float level) {
        mGpuImageProcessor.setFilterIntensity(level);
    }

    @Override
    public void setDynamicFilter(String dummyPath) {
        // A null or empty path clears the dynamic render; any other path builds a new
        // DynamicRender.
        if (TextUtils.isEmpty(dummyPath)) {
            mGpuImageProcessor.setDynamicRender(null);
        } else {
            mGpuImageProcessor.setDynamicRender(new DynamicRender(dummyPath));
        }
    }

    @Override
    public void setBeautyLevel(int level) {
        // Scales the integer level by a tenth, so 5 becomes 0.5; the whiteness and ruddy setters
        // below do the same.
        beautyFilter.setBeautyLevel(level * 1.0f / 10.0f);
    }

    @Override
    public void setWhitenessLevel(int level) {
        beautyFilter.setBrightLevel(level * 1.0f / 10.0f);
    }

    @Override
    public void setRuddyLevel(int level) {
        beautyFilter.setToneLevel(level * 1.0f / 10.0f);
    }

    @Override
    public void onCombineStart(MediaCombiner mediaCombiner) {
        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                cameraRecordCallBack.onRecordGenerateStart();
            }
        }
    }

    @Override
    public void onCombineProcess(MediaCombiner mediaCombiner, float process) {
        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                cameraRecordCallBack.onRecordGenerateProcess(process);
            }
        }
    }

    @Override
    public void onCombineSuccess(MediaCombiner mediaCombiner, long duration, String filePath) {
        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                // Listeners get the combiner's duration divided by 1000, so 15000 arrives as 15.
                cameraRecordCallBack.onRecordGenerateSuccess(filePath, duration / 1000);
            }
        }
    }

    /**
     * A cancelled combine is not forwarded to listeners.
     */
    @Override
    public void onCombineCancel(MediaCombiner mediaCombiner) {

    }

    @Override
    public void onCombineFail(MediaCombiner mediaCombiner, Exception e) {
        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                cameraRecordCallBack.onRecordGenerateFail(e);
            }
        }
    }

    @Override
    public void onRecordStart(MediaRecord mediaRecord) {
        // The new segment's progress starts at zero, so getRecordDuration equals the stored total
        // until progress arrives.
        recordingTimeMs = 0;
        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                cameraRecordCallBack.onRecordStart();
            }
        }
    }

    @Override
    public void onRecordProcess(MediaRecord mediaRecord, long duration) {
        // The recorder's value is divided by 1000 to fit this millisecond field, so 1500000
        // becomes 1500. Listeners get the running total, not the segment time.
        recordingTimeMs = duration / 1000;
        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                cameraRecordCallBack.onRecordProcess(getRecordDuration());
            }
        }

        // Pauses once the total passes the maximum. For example, with a 15000 ms limit, 10000
        // stored and 5001 recording give 15001 and trigger it. The isProgressing check stops later
        // progress events from calling stop again.
        if (getRecordDuration() > maxDurationMs && this.mediaRecord.isProgressing()) {
            pauseRecord();
        }
    }

    @Override
    public void onRecordSuccess(MediaRecord mediaRecord, long duration, String filePath) {
        // Reset before adding the segment, so its time is counted only once in getRecordDuration.
        recordingTimeMs = 0;
        addRecordPart(filePath, duration / 1000);

        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                cameraRecordCallBack.onRecordStop();
            }
        }
        // If this segment brings the total to the maximum, combining starts at once. The check
        // uses >= here, while onRecordProcess uses > to pause.
        if (getRecordDuration() >= maxDurationMs) {
            generateRecord();
        }
    }

    @Override
    public void onRecordCancel(MediaRecord mediaRecord) {
        // No segment is stored and listeners are not told.
        recordingTimeMs = 0;
    }

    @Override
    public void onRecordFail(MediaRecord mediaRecord, Exception e) {
        // No segment is stored; listeners get the exception through onRecordFail.
        recordingTimeMs = 0;
        for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
            if (cameraRecordCallBack != null) {
                cameraRecordCallBack.onRecordFail(e);
            }
        }
    }


    @Override
    public void onImageReceive(Bitmap bitmap) {
        // The photo is written to the app cache as a JPEG named with the current time in
        // milliseconds, and listeners get that path. Any exception while building the path or
        // saving is reported to every listener through onTakePictureFail.
        try {
            String savePath = FileUtil.getCachePath(MediaKit.getAppContext())
                    + File.separator
                    + System.currentTimeMillis()
                    + "_Camera_temp.jpg";
            FileUtil.saveBitmap(savePath, bitmap);
            for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
                if (cameraRecordCallBack != null) {
                    cameraRecordCallBack.onTakePictureSuccess(savePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (WDCamera.CameraRecordCallBack cameraRecordCallBack : cameraRecordCallBacks) {
                if (cameraRecordCallBack != null) {
                    cameraRecordCallBack.onTakePictureFail(e);
                }
            }
        }
    }
}
