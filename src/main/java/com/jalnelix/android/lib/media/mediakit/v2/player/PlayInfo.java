/*
 * Read-only holder of media stream properties: duration, file size, frame rate, video size, codec
 * MIME types, bitrates and audio sample rate.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

class PlayInfo {

    private long durationUs;
    private long fileSize;
    private float fps;

    /**
     * Width and height are returned exactly as stored; unlike VideoInfoRetriever, no rotation swap
     * is applied here.
     */
    private int videoWidth;
    private int videoHeight;
    private String videoMimeType;
    private int videoBitrate;

    private String audioMimeType;
    private int audioSampleRate;
    private int audioBitrate;

    public long getDurationUs() {
        return this.durationUs;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public float getFps() {
        return this.fps;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public String getVideoMimeType() {
        return this.videoMimeType;
    }

    public int getVideoBitrate() {
        return this.videoBitrate;
    }

    public String getAudioMimeType() {
        return this.audioMimeType;
    }

    public int getAudioSampleRate() {
        return this.audioSampleRate;
    }

    public int getAudioBitrate() {
        return this.audioBitrate;
    }
}
