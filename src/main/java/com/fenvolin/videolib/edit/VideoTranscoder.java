package com.fenvolin.videolib.edit;

import com.fenvolin.videolib.ffmpeg.AVInfo;
import com.fenvolin.videolib.ffmpeg.FFMpegBridge;
import com.jalnelix.android.lib.media.mediakit.v2.exporter.MediaExporter;
import com.jalnelix.android.lib.media.mediakit.v2.exporter.WDMediaExporter2;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDAudioTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDVideoTrack;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Re-encodes a file with MediaCodec through the media toolkit's exporter (WDMediaExporter2): its
 * video and sound from start to end (milliseconds; -1 for the whole file), at the size set here or
 * else the source's. The exporter chooses the encoders' bit rates, frame rate and key-frame interval
 * itself, so those settings are kept but not handed on.
 */
public class VideoTranscoder {
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private int interval;
    private int audioBitrate;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    /** Blocks until the output is written; throws when the source can't be read or the export fails. */
    public void transcodeSync(String input, String output, long start, long end) throws Exception {
        FFMpegBridge.initVideoFormat(input);
        AVInfo info = FFMpegBridge.findVideoInfo(AVInfo.class);
        FFMpegBridge.releaseVideoFormat();
        if (info == null) {
            throw new IOException("no video in " + input);
        }
        WDVideoTrack video = new WDVideoTrack();
        video.setDataSource(new FileSource(input));
        WDAudioTrack audio = new WDAudioTrack();
        audio.setDataSource(new FileSource(input));
        if (start > 0) {
            video.setCutStartTime(start * 1000);
            audio.setCutStartTime(start * 1000);
        }
        // a track's duration bounds its source time (cut included); the export's, the output's length
        if (end > 0) {
            video.setDuration(end * 1000);
            audio.setDuration(end * 1000);
        }

        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] error = new Exception[1];
        WDMediaExporter2 exporter = new WDMediaExporter2();
        exporter.setWidth(width > 0 ? width : info.width);
        exporter.setHeight(height > 0 ? height : info.height);
        exporter.addTrack(video);
        exporter.addTrack(audio);
        if (end > 0) {
            exporter.setDuration((end - Math.max(start, 0)) * 1000);
        }
        exporter.setOutputSource(output);
        exporter.setExportProcessListener(new MediaExporter.ExportProcessListener() {
            @Override
            public void onExportSuccess() {
                done.countDown();
            }

            @Override
            public void onExportError(Exception e) {
                error[0] = e;
                done.countDown();
            }

            @Override
            public void onExportStop() {
                done.countDown();
            }
        });
        exporter.start();
        done.await();
        exporter.stop();
        if (error[0] != null) {
            throw error[0];
        }
    }
}
