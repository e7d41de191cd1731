/*
 * Probes a media file once, when constructed, to decide whether it is a GIF, a still picture or a
 * video. It then records the size, length, rotation, frame rate and audio presence that the layer
 * getters return. The image bounds are decoded first: a GIF mime sends it to GIF metadata, other
 * decodable images give their bounds, and anything else goes to MediaExtractor track probing. A
 * failed probe leaves the size at zero, so isValid is false.
 */
package com.jalnelix.android.lib.media.mediakit.core.source;

import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.layer.GifLayer;
import com.jalnelix.android.lib.media.mediakit.core.layer.ImageLayer;
import com.jalnelix.android.lib.media.mediakit.core.layer.VideoLayer;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import pl.droidsonroids.gif.GifAnimationMetaData;

/**
 * A file on the timeline that is a video, a GIF or a still picture, probed once when made:
 * pictures by their bounds, GIFs by their metadata, videos by their tracks. Lengths are in ms.
 */
public class VideoSource extends MediaSource implements VideoLayer, ImageLayer, GifLayer, AnimationSource {
    private int width;
    private int height;
    private int duration;
    private int rotation;
    private int frameRate;
    private boolean bitmap;
    private boolean gif;
    private boolean video;
    private boolean audio;

    public VideoSource(String path) {
        super(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // outMimeType stays null when BitmapFactory cannot read the file, which sends videos down
        // the last branch.
        if ("image/gif".equals(options.outMimeType)) {
            probeGif(path);
        } else if (options.outMimeType != null && options.outWidth > 0) {
            bitmap = true;
            width = options.outWidth;
            height = options.outHeight;
        } else {
            probeTracks(path);
        }
    }

    private void probeGif(String path) {
        gif = true;
        try {
            GifAnimationMetaData metaData = new GifAnimationMetaData(path);
            width = metaData.getWidth();
            height = metaData.getHeight();
            duration = metaData.getDuration();
            // Integer math, so 25 frames over 2000 ms gives 12 fps. A zero duration gives 0
            // instead of dividing by zero.
            frameRate = duration > 0 ? metaData.getNumberOfFrames() * 1000 / duration : 0;
        } catch (Exception e) {
            // If the metadata cannot be read, the file is still marked as a GIF, but its size
            // stays 0 and it reports invalid.
            LogUtils.warn(e.toString());
        }
    }

    private void probeTracks(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Any audio track sets the flag, whatever its position among the tracks.
                if (mime != null && mime.startsWith("audio/")) {
                    audio = true;
                } else if (mime != null && mime.startsWith("video/") && !video) {
                    video = true;
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // The container duration is in microseconds, so dividing by 1000 gives ms, and
                    // it is 0 when absent.
                    duration = format.containsKey(MediaFormat.KEY_DURATION)
                            ? (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000) : 0;
                    rotation = format.containsKey(MediaFormat.KEY_ROTATION)
                            ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
                    frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE)
                            ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
                }
            }
        } catch (Exception e) {
            LogUtils.warn(e);
        } finally {
            // The extractor is released on both success and failure, since only the probed values
            // are kept.
            extractor.release();
        }
        // Sideways frames are shown upright, so the sides swap.
        if (rotation % 180 != 0) {
            int side = width;
            width = height;
            height = side;
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    /**
     * The clip length in timeline units (ms).
     */
    public int getFrameCount() {
        return duration;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public boolean isValid() {
        // Both sides must be positive, so a file no probe could read is invalid.
        return width > 0 && height > 0;
    }

    public boolean isBitmap() {
        return bitmap;
    }

    public boolean isGif() {
        return gif;
    }

    public boolean isVideo() {
        return video;
    }

    @Override
    public boolean hasAudio() {
        return audio;
    }

    public boolean isLooping() {
        return false;
    }

    public boolean isLiveStream() {
        return false;
    }
}
