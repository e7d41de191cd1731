/*
 * Surface-side contract matching EglSurface: attach a context, prepare, bind, swap, stamp
 * presentation time, render through a renderer and release.
 */
package com.jalnelix.android.lib.media.mediakit.v2.opengl;

public interface IEGLSurface {

	void setEglContext(EglContext context);

	boolean prepare();

	int getWidth();

	int getHeight();

	boolean makeCurrent();

	void makeNothingCurrent();

	void makeCurrentReadFrom(EglSurface eglSurface);

	boolean swapBuffers();

	void setPresentationTime(long nsecs);

	EglContext getContext();

	void setEglSurfaceRender(EGLSurfaceRender eglSurfaceRender);

	boolean render();

	void release();
}
