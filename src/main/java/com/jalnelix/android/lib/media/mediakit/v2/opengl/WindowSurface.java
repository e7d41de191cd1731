/*
 * EGL window surface built from whatever surface object was set before prepare.
 */
package com.jalnelix.android.lib.media.mediakit.v2.opengl;

public class WindowSurface extends EglSurface {
	private Object surface;

	public void setSurface(Object surface) {
		this.surface = surface;
	}

	@Override
	protected boolean onPrepare() {
		return createWindowSurface(surface);
	}

}
