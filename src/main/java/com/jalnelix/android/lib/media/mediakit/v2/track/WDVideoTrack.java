/*
 * Supplies a decoded video texture for each requested time on one source track. onPrepare builds a
 * decoder bound to the shared EGL context and capped at the render's size. getSourceFrame advances
 * that decoder to the first frame at or after the requested time, seeking only on backward
 * requests or jumps of two seconds or more. The chosen texture is copied into one reusable output
 * frame, which also carries the position and background pushed through the setters.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import android.media.MediaFormat;
import android.util.Range;

import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.data.WDVideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.MediaMetaData;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.v2.processor.VideoDecodeProcessor;

public class WDVideoTrack extends VideoTrack {

    private VideoDecodeProcessor videoDecodeProcessor;

    private VideoFrame videoFrame;

    private VideoFrame sourceFrame;

    /**
     * Kept so that a rotation set before prepare is applied to the decoder created in onPrepare.
     */
    private int rotation = 0;

    /**
     * The value -1 makes a first request at time 0 a forward step of 1 us, so it does not seek.
     */
    private long lastSourceTimeUs = -1;
    /**
     * Reused when the decoder reports no further texture.
     */
    private int lastTextureId = -1;

    @Override
    protected boolean onPrepare(EglContext sharedContext) {
        VideoTrackRender videoTrackRender = getTrackRender();
        videoDecodeProcessor = VideoDecodeProcessor.createVideoDecodeProcessor(getDataSource());
        if (videoDecodeProcessor == null) {
            return false;
        }

        // Decoded textures are limited to the render's height and width.
        videoDecodeProcessor.setMaxTextureHeight(videoTrackRender.getHeight());
        videoDecodeProcessor.setMaxTextureWidth(videoTrackRender.getWidth());

        videoDecodeProcessor.setEglContext(sharedContext);
        videoDecodeProcessor.setDataSource(getDataSource());
        videoDecodeProcessor.setRotation(rotation);
        videoDecodeProcessor.prepare();
        if (!videoDecodeProcessor.isValidTrack()) {
            videoDecodeProcessor.release();
            videoDecodeProcessor = null;
            return false;
        }
        videoFrame = new WDVideoFrame();
        sourceFrame = new WDVideoFrame();
        // Texture id 0 with time 0 marks that nothing has been decoded yet, which forces
        // getSourceFrame to decode before returning.
        sourceFrame.setPresentationTime(0);
        sourceFrame.setTextureId(0);
        return true;
    }

    @Override
    protected void onRelease() {
        videoDecodeProcessor.release();
        videoDecodeProcessor = null;
        videoFrame = null;
    }

    @Override
    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (videoDecodeProcessor != null) {
            videoDecodeProcessor.setRotation(rotation);
        }
    }

    @Override
    protected long getSourceDuration() {
        return videoDecodeProcessor.getDuration();
    }

    @Override
    protected VideoFrame getSourceFrame(long timeUs) {

        /**
         * 请求的时间可能是顺序的，也可能是逆序的；回退或跳跃超过2秒时重新定位
         */
        long delta = timeUs - lastSourceTimeUs;

        // E.g. after a request at 1000000 us, requests for 500000 us or 3000000 us seek, while a
        // request for 1033333 us keeps decoding forward.
        if (delta < 0 || delta >= 2000000) {
            videoDecodeProcessor.seekTo(timeUs);
            sourceFrame.setTextureId(0);
            sourceFrame.setPresentationTime(0);
        }


        videoFrame.setPresentationTime(timeUs);
        lastSourceTimeUs = timeUs;
        // A texture id of -1 from the decoder ends the search; a positive id at or after timeUs is
        // returned. E.g. with source frames at 0, 33333 and 66666 us, a request for 40000 decodes
        // up to 66666 and returns it. A following request for 50000 then returns the same texture
        // without decoding.
        while (sourceFrame.getTextureId() > -1) {
            if (sourceFrame.getTextureId() > 0 && sourceFrame.getPresentationTime() >= timeUs) {
                videoFrame.setTextureId(sourceFrame.getTextureId());
                videoFrame.setTextureSize(sourceFrame.getTextureWidth(), sourceFrame.getTextureHeight());
                lastTextureId = sourceFrame.getTextureId();
                return videoFrame;
            } else {
                videoDecodeProcessor.nextFrame(sourceFrame);
            }
        }
        // When the decoder runs out, the texture last returned is handed out again.
        videoFrame.setTextureId(lastTextureId);
        return videoFrame;
    }

    @Override
    public void setFramePosition(float x, float y, float width, float height, float outWidth, float outHeight) {
        // videoFrame exists only after onPrepare, so these setters go through runOnPrepare instead
        // of touching it directly.
        runOnPrepare(() -> videoFrame.setFramePosition(x, y, width, height, outWidth, outHeight));
    }

    @Override
    public void setFramePosition(float left, float right, float top, float bottom) {
        runOnPrepare(() -> videoFrame.setFramePosition(left, right, top, bottom));
    }

    @Override
    public void setFramePosition(float[] texturePosition) {
        runOnPrepare(() -> videoFrame.setFramePosition(texturePosition));
    }

    @Override
    public void setClipRange(Range[] ranges) {

    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        runOnPrepare(() -> videoFrame.setBackgroundColor(backgroundColor));
    }

    @Override
    public MediaFormat getTrackFormat() {
        return videoDecodeProcessor.getMediaFormat();
    }

    @Override
    public int getVideoWidth() {
        return videoDecodeProcessor.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return videoDecodeProcessor.getVideoHeight();
    }

    @Override
    public MediaMetaData getMediaMetaData() {
        if (videoDecodeProcessor != null) {
            return videoDecodeProcessor.getMediaMetaData();
        } else {
            return null;
        }
    }


}
