/*
 * Adds nothing to ShaderEffect; it is a separate type with identical state and behaviour.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class PostShaderEffect extends ShaderEffect {
    //同ShaderEffect
}
