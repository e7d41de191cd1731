/*
 * Holds the Timeline that subclasses reach through the package-visible context field.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;

public abstract class RenderBase {

    Timeline context;

    public RenderBase(Timeline context) {
        this.context = context;
    }
}
