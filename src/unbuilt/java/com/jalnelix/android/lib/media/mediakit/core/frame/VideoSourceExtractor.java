/*
 * Reads compressed samples of the source's selected video track with a MediaExtractor and writes
 * them into decoder input buffers with matching BufferInfo. A source without video, or one that
 * fails to open, leaves the extractor null; like a released instance, it then turns every seek and
 * advance into a no-op and makes extractFrame() report end of stream. Callers read a sample with
 * extractFrame() and then call advance() to move to the next one.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;
import com.jalnelix.android.lib.media.mediakit.util.MediaExtractorUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class VideoSourceExtractor {
    private MediaExtractor extractor;
    private VideoSource videoSource;

    VideoSourceExtractor(VideoSource videoSource) {
        this.videoSource = videoSource;
        if (videoSource.hasVideo()) {
            // Any exception while opening the data or selecting the track is caught; the partly
            // built extractor is released and set to null.
            try {
                extractor = new MediaExtractor();
                MediaExtractorUtils.setDataSource(extractor, videoSource.getData());
                extractor.selectTrack(videoSource.getVideoTrack());
            } catch (Exception e) {
                if (this.extractor != null) {
                    extractor.release();
                    extractor = null;
                }
            }
        }
    }

    public void seekToPreSync(long timeMs) {
        if (extractor == null) {
            return;
        }
        // Times arrive in milliseconds and MediaExtractor takes microseconds, so 1500 ms seeks to
        // 1,500,000 us.
        extractor.seekTo(timeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

    }

    public void seekToNextSync(long timeMs) {
        if (extractor == null) {
            return;
        }
        extractor.seekTo(timeMs * 1000, MediaExtractor.SEEK_TO_NEXT_SYNC);
    }

    public void seekToCloseSync(long timeMs) {
        if (extractor == null) {
            return;
        }
        extractor.seekTo(timeMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }


    public void advance() {
        if (extractor == null) {
            return;
        }

        extractor.advance();
    }

    public void extractFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {

        if (buffer == null || info == null) {
            return;
        }

        if (mRelease || extractor == null) {
            // A released or unopened extractor yields an empty end-of-stream buffer, so the
            // decoder is still told the input has ended.
            info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            info.size = 0;
            info.offset = 0;
            info.presentationTimeUs = 0;
            return;
        }
        info.offset = 0;


        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(buffer.capacity());
        // Position and limit were reset above so the sample can fill the whole capacity;
        // readSampleData returns -1 when no sample is left.
        int size = extractor.readSampleData(buffer, 0);

        long sampleTime = extractor.getSampleTime();
        int sampleFlag = extractor.getSampleFlags();

        int flag = 0;
        // Flags are compared by equality, so a sample carrying several flags at once matches
        // neither branch and gets 0.
        if (sampleFlag == MediaExtractor.SAMPLE_FLAG_SYNC) {
            flag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        } else if (sampleFlag == MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) {
            flag = MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
        } else if (sampleFlag != 0) {
            flag = 0;
        }



        // no more samples: signal end of stream
        if (size == -1 || sampleTime == -1) {
            flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            size = 0;
            sampleTime = 0;
        }

        // The offset was set to 0 above, matching the read at buffer position 0.
        info.size = size;
        info.flags = flag;
        info.presentationTimeUs = sampleTime;

    }


    private boolean mRelease = false;

    public final void release() {
        if (mRelease) {
            return;
        }
        mRelease = true;

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    public boolean isRelease() {
        return mRelease;
    }
}
