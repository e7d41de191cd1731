/*
 * Callback set that an EglSurface drives while rendering into its EGL surface.
 */
package com.jalnelix.android.lib.media.mediakit.v2.opengl;

public interface EGLSurfaceRender {
	void onSurfaceCreate();

	void onSurfaceRelease();

	void onSurfaceRender();
}
