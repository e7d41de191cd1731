/*
 * Base for export jobs that hold a RootLayer and declare start, stop and release for subclasses to
 * implement.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import com.jalnelix.android.lib.media.mediakit.core.render.RootLayer;

public abstract class Exporter {
    RootLayer rootLayer;

    public Exporter(RootLayer rootLayer) {
        this.rootLayer = rootLayer;
    }

    public abstract void start();

    public abstract void release();

    public abstract void stop();
}
