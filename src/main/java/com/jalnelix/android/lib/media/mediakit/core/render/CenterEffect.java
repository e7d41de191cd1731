package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * An overlay drawn about a centre that follows the item's transform.
 */
public class CenterEffect extends Effect {
}
