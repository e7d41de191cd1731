/*
 * Describes what to play: a required URI and an optional ext source object. AndroidMediaPlayer
 * reads the ext source as a MediaDataSource on API 23 and later, and uses the URI otherwise. It
 * also carries a preload flag and an optional layer-reverse setting.
 */
package com.jalnelix.android.lib.vdplayer.player;

import android.net.Uri;

public class VDMediaDataSource {
    private final Uri sourceUri;
    private Object    extSource;

    private boolean   fromPreload = false;

    /**
     * This is a Boolean rather than a boolean, so null means never set, as opposed to an explicit
     * true or false.
     */
    private Boolean   mp4LayerReverse = null;


    public VDMediaDataSource(Uri uri) {
        this.sourceUri = uri;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public Object getExtSource() {
        return this.extSource;
    }

    public void setExtSource(Object ext) {
        this.extSource = ext;
    }


    public void setFromPreload(boolean isFromPreload) {
        this.fromPreload = isFromPreload;
    }

    public boolean fromPreload() {
        return this.fromPreload;
    }


    public void setMp4LayerReverse(boolean reverse) {
        this.mp4LayerReverse = new Boolean(reverse);
    }

    public Boolean mp4LayerReverse() {
        return this.mp4LayerReverse;
    }
}
