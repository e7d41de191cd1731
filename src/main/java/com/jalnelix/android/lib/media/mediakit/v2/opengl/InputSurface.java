/*
 * EGL window surface over a caller-supplied surface object, with a render variant that stamps a
 * presentation time before swapping.
 */
package com.jalnelix.android.lib.media.mediakit.v2.opengl;

public class InputSurface extends EglSurface {
	private Object surface;

	public void setSurface(Object surface) {
		this.surface = surface;
	}

	@Override
	protected boolean onPrepare() {
		// setSurface must have been called before prepare, since the window surface is built from
		// this field.
		return createWindowSurface(surface);
	}

	public boolean render(long presentationTimeUs) {
		if (onRender()) {
			// Microseconds become nanoseconds, for example 33333 becomes 33333000; the stamp is
			// set before the swap that presents the frame.
			setPresentationTime(presentationTimeUs * 1000);
			swapBuffers();
			return true;
		}
		return false;
	}
}
