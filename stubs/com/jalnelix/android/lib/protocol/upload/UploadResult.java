/*
 * The maker's upload SDK, small replacement: a queried video, as the server answers it.
 */
package com.jalnelix.android.lib.protocol.upload;

public class UploadResult {

    private String videoUrl;

    /** The address the stored video is served at. */
    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
