/*
 * Receives video lists from a loader: once when loading ends, again on each change.
 */
package com.fenvolin.videolib.gallery;

import com.fenvolin.lib.libxy.gallery.Video;

import java.util.List;

public interface GalleryLoaderCallbacks {

    void onLoadFinished(List<Video> videos);

    void onLoadChanged(List<Video> videos);
}
