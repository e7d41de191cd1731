package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * A keyframe drawn over an item after its transform and blend, as an overlay pass.
 */
public class Effect extends Style {
}
