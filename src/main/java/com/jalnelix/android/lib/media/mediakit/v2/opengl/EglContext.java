/*
 * Contract for an EGL context wrapper that EglSurface and OutputSurface use: it creates window or
 * pbuffer surfaces, binds them as current, queries and swaps them, and releases them and itself.
 */
package com.jalnelix.android.lib.media.mediakit.v2.opengl;

import android.opengl.EGLContext;
import android.opengl.EGLSurface;

public interface EglContext {

	EGLContext getEGLContext();

	int getEGLVersion();

	void release();

	void makeNothingCurrent();

	EGLSurface createWindowSurface(Object surface);

	EGLSurface createBufferSurface(int width, int height);

	/**
	 * Binds separate draw and read surfaces and reports no result, unlike the single-surface
	 * variant below, which returns whether binding worked.
	 */
	void makeCurrent(EGLSurface eglDrawSurface, EGLSurface eglReadSurface);

	boolean makeCurrent(EGLSurface eglSurface);

	int querySurface(EGLSurface eglSurface, int what);

	void setPresentationTime(EGLSurface eglSurface, long nsecs);

	boolean swapBuffers(EGLSurface eglSurface);

	void releaseSurface(EGLSurface eglSurface);

	boolean isRelease();
}
