package com.jalnelix.android.lib.media.mediakit.v2.opengl;

/**
 * EGL pbuffer surface of the size set before prepare() (1x1 when none is set): a current surface
 * for GL work that draws only into textures and framebuffers.
 */
public class EglBufferSurface extends EglSurface {
	private int bufferWidth = 1;
	private int bufferHeight = 1;

	public void setBufferWidth(int bufferWidth) {
		this.bufferWidth = bufferWidth;
	}

	public void setBufferHeight(int bufferHeight) {
		this.bufferHeight = bufferHeight;
	}

	@Override
	protected boolean onPrepare() {
		return createBufferSurface(bufferWidth, bufferHeight);
	}
}
