/*
 * Joins a video player and an audio player behind one player, so each control call (prepare,
 * start, stop, pause, resume, seekTo) goes to the video player first and then to the audio player.
 * Tracks are added to track renders that are created on first use and installed into the matching
 * player. The first time a video track is added while the render has no width, the render size is
 * read from the file and scaled down when it exceeds 1080x1920 pixels. Events from the video
 * player alone are passed on to the registered MediaPlayerListeners, with a PlayInfo summary built
 * when playback starts.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.WDTextureProcessListener;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.TextureRatio;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoFrameTransform;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDAudioTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDAudioTrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDVideoTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDVideoTrackRender;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WDMediaPlayer implements VideoPlayer, AudioPlayer {

    private int prepareFlag = 0;
    /**
     * A copy-on-write list lets a listener be added while a callback is looping over the
     * listeners; each loop walks a snapshot, so a listener added mid-callback first hears the next
     * event.
     */
    private List<MediaPlayerListener> playerListeners = new CopyOnWriteArrayList<>();
    private WDVideoPlayer videoPlayer;
    private WDAudioPlayer audioPlayer;
    /**
     * Kept after a size lookup until the next lookup replaces it or release() frees it; each
     * replacement releases the old retriever first.
     */
    private VideoInfoRetriever videoInfoRetriever = null;

    public WDMediaPlayer() {
        videoPlayer = new WDVideoPlayer();
        audioPlayer = new WDAudioPlayer();
        // This bridge is the only path from player events to the MediaPlayerListeners, and audio
        // player events are never passed on; a later setPlayProcessListener call replaces it on
        // the video player, after which the listeners get nothing.
        videoPlayer.setPlayProcessListener(new Player.PlayProcessListener() {
            @Override
            public void onPlayStart() {
                // createPlayInfo returns null when the video player has no track, so listeners can
                // receive a null PlayInfo.
                PlayInfo playInfo = createPlayInfo();
                for (MediaPlayerListener playerListener : playerListeners) {
                    playerListener.onPlayInfo(playInfo);
                }
            }

            @Override
            public void onPlayEnd() {
                for (MediaPlayerListener playerListener : playerListeners) {
                    playerListener.onPlayEnd();
                }
            }

            @Override
            public void onPlayProgress(long presentationUs) {
                for (MediaPlayerListener playerListener : playerListeners) {
                    playerListener.onPlayProgress(presentationUs);
                }
            }

            @Override
            public void onPlayError(Exception e) {
                for (MediaPlayerListener playerListener : playerListeners) {
                    playerListener.onPlayerError(e);
                }
            }
        });
    }

    @Override
    public void setRotationType(RotationType rotationType) {
        if (videoPlayer != null) {
            videoPlayer.setRotationType(rotationType);
        }
    }

    @Override
    public final void prepare() {
        videoPlayer.prepare();
        audioPlayer.prepare();
    }

    /**
     * The same file becomes both an audio track and a video track; the size lookup runs only while
     * the video render width is not positive, so with several paths the first one usually fixes
     * the render size.
     */
    public void setPath(String path) {
        // audio track
        AudioTrackRender audioTrackRender = audioPlayer.getTrackRender();
        if (audioTrackRender == null) {
            audioTrackRender = new WDAudioTrackRender();
            setTrackRender(audioTrackRender);
        }
        WDAudioTrack audioTrack = new WDAudioTrack();
        audioTrack.setDataSource(new FileSource(path));
        audioTrackRender.addTrack(audioTrack);
        //video track
        WDVideoTrack videoTrack = new WDVideoTrack();
        videoTrack.setDataSource(new FileSource(path));
        VideoTrackRender videoTrackRender = videoPlayer.getTrackRender();
        if (videoTrackRender == null) {
            videoTrackRender = new WDVideoTrackRender();
            setTrackRender(videoTrackRender);
        }
        videoTrackRender.addTrack(videoTrack);
        if (videoTrackRender.getWidth() <= 0) {
            if (videoInfoRetriever != null) {
                videoInfoRetriever.release();
            }
            videoInfoRetriever = new VideoInfoRetriever();
            videoInfoRetriever.setPath(path);
            int videoWidth = videoInfoRetriever.getVideoWidth();
            int videoHeight = videoInfoRetriever.getVideoHeight();
            // The cap compares pixel counts against 1080*1920 = 2,073,600; for example 1440x3200
            // has 4,608,000 pixels, so it is scaled.
            if (videoWidth * videoHeight > 1080 * 1920) {
                // The ratio is height over width; 1440x3200 gives 2.22 > 16/9, so the width
                // becomes 1080 and the height 2400, while 3840x2160 gives 0.5625, so the height
                // becomes 1920 and the width 3413.
                float ratio = videoHeight * 1.0f / videoWidth;
                if (ratio > 16.0f / 9) {
                    videoWidth = 1080;
                    videoHeight = (int) (1080 * ratio);
                } else {
                    videoHeight = 1920;
                    videoWidth = (int) (1920 / ratio);
                }
            }
            videoTrackRender.setHeight(videoHeight);
            videoTrackRender.setWidth(videoWidth);
        }
    }

    /**
     * Returns the audio player's render, creating and installing a default one on the first call,
     * so later callers share the same render.
     */
    private AudioTrackRender checkInitAudioTrackRender() {
        AudioTrackRender audioTrackRender;
        // audio track
        audioTrackRender = audioPlayer.getTrackRender();
        if (audioTrackRender == null) {
            audioTrackRender = new WDAudioTrackRender();
            setTrackRender(audioTrackRender);
        }
        return audioTrackRender;
    }

    /**
     * Same as the audio helper: the first call installs a default video render and later calls
     * return it.
     */
    private VideoTrackRender checkInitVideoTrackRender() {
        VideoTrackRender videoTrackRender;
        //video track
        videoTrackRender = videoPlayer.getTrackRender();
        if (videoTrackRender == null) {
            videoTrackRender = new WDVideoTrackRender();
            setTrackRender(videoTrackRender);
        }
        return videoTrackRender;
    }

    /**
     * Works like the video half of setPath but accepts any track; the size is looked up only while
     * the render width is not positive, so a size set earlier through setVideoTrackRenderSize is
     * kept.
     */
    public void addVideoTrack(VideoTrack videoTrack) {
        VideoTrackRender videoTrackRender = checkInitVideoTrackRender();
        videoTrackRender.addTrack(videoTrack);
        if (videoTrackRender.getWidth() <= 0) {
            if (videoInfoRetriever != null) {
                videoInfoRetriever.release();
            }
            // A fresh retriever is made even for a source that is not a FileSource; then setPath
            // is never called on it and the size is whatever it reports with no path.
            videoInfoRetriever = new VideoInfoRetriever();
            DataSource dataSource = videoTrack.getDataSource();
            if (dataSource instanceof FileSource) {
                try {
                    videoInfoRetriever.setPath(((FileSource) dataSource).getDataSource());
                } catch (IllegalArgumentException e) {
                    // An image or an empty (texture) source has no video size to read; the size
                    // stays unset.
                }
            }
            int videoWidth = videoInfoRetriever.getVideoWidth();
            int videoHeight = videoInfoRetriever.getVideoHeight();
            if (videoWidth * videoHeight > 1080 * 1920) {
                float ratio = videoHeight * 1.0f / videoWidth;
                if (ratio > 16.0f / 9) {
                    videoWidth = 1080;
                    videoHeight = (int) (1080 * ratio);
                } else {
                    videoHeight = 1920;
                    videoWidth = (int) (1920 / ratio);
                }
            }
            videoTrackRender.setHeight(videoHeight);
            videoTrackRender.setWidth(videoWidth);
        }

    }

    /**
     * Audio tracks only join the audio render; no size or format work happens here.
     */
    public void addAudioTack(AudioTrack audioTrack) {
        AudioTrackRender audioTrackRender = checkInitAudioTrackRender();
        audioTrackRender.addTrack(audioTrack);
    }

    public void setFrameTransform(VideoFrameTransform frameTransform) {
        VideoTrackRender videoTrackRender = checkInitVideoTrackRender();
        videoTrackRender.setFrameTransform(frameTransform);
    }

    /**
     * Call this before adding tracks to skip the automatic size lookup, since that lookup runs
     * only while the width is not positive; calling it afterwards overwrites the looked-up size.
     */
    public void setVideoTrackRenderSize(int width, int height) {
        VideoTrackRender videoTrackRender = checkInitVideoTrackRender();
        videoTrackRender.setHeight(height);
        videoTrackRender.setWidth(width);
    }

    public void setPaths(List<String> paths) {
        for (String path : paths) {
            setPath(path);
        }
    }

    /**
     * Builds the summary from the video player's track and, if present, the audio player's track;
     * bitrates come out in units of 1024 bits per second.
     */
    private PlayInfo createPlayInfo() {
        VideoTrack videoTrack = getVideoTrack();
        if (videoTrack == null) {
            return null;
        }

        // The file size stays 0 when the source is not a FileSource, has no path, or the file does
        // not exist, which makes the later bitrate estimate come out at or below zero.
        long mediaFileLength = 0;
        DataSource dataSource = videoTrack.getDataSource();
        if (dataSource instanceof FileSource) {
            if (dataSource.getDataSource() != null) {
                File file = new File(((FileSource) dataSource).getDataSource());
                if (file.exists()) {
                    mediaFileLength = file.length();
                }
            }
        }
        PlayInfo playInfo = new PlayInfo();
        MediaFormat trackFormat = videoTrack.getTrackFormat();
        playInfo.durationUs = videoTrack.getDuration();
        playInfo.fileSize = mediaFileLength;
        playInfo.videoWidth = videoTrack.getVideoWidth();
        playInfo.videoHeight = videoTrack.getVideoHeight();
        playInfo.videoMimeType = MediaFormatUtils.getString(trackFormat, MediaFormat.KEY_MIME);
        playInfo.fps = MediaFormatUtils.getInteger(trackFormat, MediaFormat.KEY_FRAME_RATE);
        AudioTrack audioTrack = getAudioTrack();
        if (audioTrack == null) {
            return playInfo;
        }
        MediaFormat audioFormat = audioTrack.getTrackFormat();
        playInfo.audioMimeType = MediaFormatUtils.getString(audioFormat, MediaFormat.KEY_MIME);
        playInfo.audioSampleRate = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_SAMPLE_RATE);
        int bitRate = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_BIT_RATE);
        // With no bitrate in the format, the audio rate is estimated from 16-bit samples; for
        // 44100 Hz with 2 channels, 1,411,200 / 1024 = 1378 and then / 11 = 125.
        if (bitRate <= 0) {
            int channelCount = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_CHANNEL_COUNT);
            playInfo.audioBitrate = playInfo.audioSampleRate * channelCount * 16 / 1024 / 11;
        } else {
            // A stated 128000 bit/s becomes 128000 / 1024 = 125.
            playInfo.audioBitrate = bitRate / 1024;
        }
        int videoBitrate = MediaFormatUtils.getInteger(trackFormat, MediaFormat.KEY_BIT_RATE);
        // Missing video bitrate is derived from file size over duration minus audio; for
        // 10,485,760 bytes over 10 s: 10,485,760 / 1024 = 10240, times 8 = 81920, divided by 10 =
        // 8192, minus 125 = 8067. If the duration is not positive, the else branch divides the
        // missing value, so a 0 stays 0.
        if (videoBitrate <= 0 && playInfo.durationUs > 0) {
            float length = playInfo.durationUs * 1.0f / 1000000f;
            videoBitrate = (int) (mediaFileLength / 1024 * 8 / length) - playInfo.audioBitrate;
        } else {
            videoBitrate = videoBitrate / 1024;
        }
        playInfo.videoBitrate = videoBitrate;
        return playInfo;
    }

    /**
     * Video starts before audio; the two players share no clock in this class, so the order is
     * their only coordination here.
     */
    @Override
    public void start() {
        videoPlayer.start();
        audioPlayer.start();
    }

    @Override
    public final void stop() {
        videoPlayer.stop();
        audioPlayer.stop();
    }

    @Override
    public final void pause() {
        videoPlayer.pause();
        audioPlayer.pause();
    }

    @Override
    public final void resume() {
        videoPlayer.resume();
        audioPlayer.resume();
    }

    @Override
    public final void seekTo(long targetTime) {
        videoPlayer.seekTo(targetTime);
        audioPlayer.seekTo(targetTime);
    }

    @Override
    public VideoTrack getVideoTrack() {
        return videoPlayer.getVideoTrack();
    }

    @Override
    public AudioTrack getAudioTrack() {
        return audioPlayer.getAudioTrack();

    }

    @Override
    public long getPresentationTime() {
        return videoPlayer.getPresentationTime();

    }

    @Override
    public void setTrackRender(VideoTrackRender render) {
        videoPlayer.setTrackRender(render);
    }

    @Override
    public void setTrackRender(AudioTrackRender render) {
        audioPlayer.setTrackRender(render);
    }

    /**
     * Replaces the constructor's bridge to the MediaPlayerListeners rather than adding to it.
     */
    @Override
    public void setPlayProcessListener(Player.PlayProcessListener playProcessListener) {
        videoPlayer.setPlayProcessListener(playProcessListener);
    }

    @Override
    public Player.PlayProcessListener getPlayProcessListener() {
        return videoPlayer.getPlayProcessListener();

    }

    @Override
    public VideoSurface addPreview(Surface surface) {
        return videoPlayer == null ? null : videoPlayer.addPreview(surface);

    }

    @Override
    public void removePreview(Surface surface) {
        if (videoPlayer != null) {
            videoPlayer.removePreview(surface);
        }
    }

    @Override
    public void setPreviewRatio(TextureRatio ratio) {
        videoPlayer.setPreviewRatio(ratio);
    }

    @Override
    public VideoSurface addPreview(SurfaceTexture surfaceTexture) {
        return videoPlayer.addPreview(surfaceTexture);
    }

    @Override
    public void setTextureProcessListener(WDTextureProcessListener listener) {
        videoPlayer.setTextureProcessListener(listener);
    }

    @Override
    public void removePreview(SurfaceTexture surfaceTexture) {
        videoPlayer.removePreview(surfaceTexture);
    }

    @Override
    public void updatePreview() {
        videoPlayer.updatePreview();

    }

    @Override
    public void setVolume(float volume) {
        audioPlayer.setVolume(volume);
    }

    /**
     * The state reported is the video player's; the audio player's state is not consulted.
     */
    @Override
    public int getState() {
        return videoPlayer.getState();
    }

    /**
     * A read-only snapshot whose private fields only the enclosing class fills in; when there is
     * no audio track, the audio fields stay null or 0 and so does videoBitrate.
     */
    public static class PlayInfo {
        private long durationUs;
        private long fileSize;
        /**
         * Filled from an integer frame-rate key, so any fraction in the file's rate is already
         * lost.
         */
        private float fps;
        private int videoWidth;
        private int videoHeight;
        private String videoMimeType;
        private int videoBitrate;

        private String audioMimeType;
        private int audioSampleRate;
        private int audioBitrate;

        public long getDurationUs() {
            return durationUs;
        }

        public long getFileSize() {
            return fileSize;
        }

        public float getFps() {
            return fps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public String getVideoMimeType() {
            return videoMimeType;
        }

        public int getVideoBitrate() {
            return videoBitrate;
        }

        public String getAudioMimeType() {
            return audioMimeType;
        }

        public int getAudioSampleRate() {
            return audioSampleRate;
        }

        public int getAudioBitrate() {
            return audioBitrate;
        }
    }

    /**
     * Null is ignored, but duplicates are not checked, so a listener added twice gets every event
     * twice.
     */
    public void addMediaPlayerListener(MediaPlayerListener mediaPlayerListener) {
        if (mediaPlayerListener != null) {
            playerListeners.add(mediaPlayerListener);
        }
    }

    /**
     * The audio player is released before the video player, then the retriever; listeners stay
     * registered.
     */
    @Override
    public void release() {
        audioPlayer.release();
        videoPlayer.release();
        if (videoInfoRetriever != null) {
            videoInfoRetriever.release();
        }
    }
}
