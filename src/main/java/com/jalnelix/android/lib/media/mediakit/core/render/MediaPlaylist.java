/*
 * A Track whose tracks are stored in the effect list inherited from MediaItem; each track method
 * delegates to the matching effect method. It also carries a list of Metadata entries.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @description: 媒体播放列表
 */
public class MediaPlaylist extends Track {

    /**
     * CopyOnWriteArrayList, so readers can iterate it while other threads add entries.
     */
    List<Metadata> metadataList = new CopyOnWriteArrayList<Metadata>();

    public void addTrack(AnimationTrack track) {
        addEffect(track);
    }

    public int getTrackCount() {
        return getEffectCount();
    }

    /**
     * Delegates to getEffect, so a bad index throws.
     */
    public AnimationTrack getTrack(int index) {
        return getEffect(index);
    }

    /**
     * Delegates to removeEffect, so an out-of-range index is ignored.
     */
    public void removeTrack(int index) {
        removeEffect(index);
    }

    /**
     * Has getters only, so its private fields can be set from nowhere but inside this class.
     */
    public static class Metadata {
        private String album;
        private String artist;
        private String genre;
        private String title;
        private int startTime;
        private int endTime;

        public synchronized String getAlbum() {
            return album;
        }

        public synchronized String getGenre() {
            return genre;
        }

        public synchronized String getTitle() {
            return title;
        }

        public synchronized String getArtist() {
            return artist;
        }


        public synchronized int getStartTime() {
            return startTime;
        }


        public synchronized int getEndTime() {
            return endTime;
        }
    }


}
