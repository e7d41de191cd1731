/*
 * Base class that owns one EGLSurface bound to a shared EglContext and drives an EGLSurfaceRender
 * into it. Callers set the context, then call prepare, which delegates to the subclass's onPrepare
 * to create either a window or a pbuffer surface; render and the other methods act on that
 * surface. On the first successful render after each prepare, the renderer's onSurfaceCreate runs,
 * then onSurfaceRender and a buffer swap. release tears the surface down and resets all state, so
 * prepare may run again on the same object.
 */
package com.jalnelix.android.lib.media.mediakit.v2.opengl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

public abstract class EglSurface implements IEGLSurface {
	protected static final String TAG = "MediaKitLOG";
	private EglContext iEglContext;
	protected EGLSurfaceRender eglSurfaceRender;
	private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
	/**
	 * Zero means no size is known, so getWidth and getHeight ask EGL instead; only pbuffer
	 * creation stores a size.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * True after a successful prepare; it stores the result of onPrepare, so a failed prepare is
	 * retried on the next call.
	 */
	private boolean init = false;
	/**
	 * Records that onSurfaceCreate has run, so it runs once per prepare/release cycle and
	 * onSurfaceRelease runs only if it did.
	 */
	private boolean renderCreate;

	@Override
	public void setEglContext(EglContext iEglContext) {
		this.iEglContext = iEglContext;
	}

	@Override
	public boolean prepare() {
		if (init) return true;
		if (iEglContext == null) {
			LogUtils.warn("init surface must be set eglCore");
			return false;
		}
		init = onPrepare();
		return init;
	}

	protected abstract boolean onPrepare();

	protected boolean createWindowSurface(final Object surface) {
		// A second create without release throws, because release is what puts the field back to
		// EGL_NO_SURFACE.
		if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
			throw new IllegalStateException("surface already created");
		}
		mEGLSurface = iEglContext.createWindowSurface(surface);
		return surfaceCreated();
	}

	protected boolean createBufferSurface(int width, int height) {
		if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
			throw new IllegalStateException("surface already created");
		}
		// Storing the requested size lets getWidth and getHeight answer without querying EGL, for
		// example 640 by 360 returns 640 and 360 directly.
		mEGLSurface = iEglContext.createBufferSurface(width, height);
		mWidth = width;
		mHeight = height;
		return surfaceCreated();
	}

	/**
	 * A failed create goes back to EGL_NO_SURFACE, so a later create can run again.
	 */
	private boolean surfaceCreated() {
		if (mEGLSurface == null) {
			mEGLSurface = EGL14.EGL_NO_SURFACE;
			return false;
		}
		return true;
	}

	@Override
	public int getWidth() {
		if (iEglContext == null || mEGLSurface == null) {
			return 0;
		} else {
			// Window surfaces keep mWidth at 0, so their width comes from EGL_WIDTH on every call.
			return mWidth <= 0 ? iEglContext.querySurface(mEGLSurface, EGL14.EGL_WIDTH) : mWidth;
		}
	}

	@Override
	public int getHeight() {
		if (iEglContext == null || mEGLSurface == null) {
			return 0;
		} else {
			return mHeight <= 0 ? iEglContext.querySurface(mEGLSurface, EGL14.EGL_HEIGHT) : mHeight;
		}
	}

	@Override
	public boolean makeCurrent() {
		if (iEglContext != null && mEGLSurface != null) {
			return iEglContext.makeCurrent(mEGLSurface);
		} else {
			return false;
		}
	}

	@Override
	public void makeNothingCurrent() {
		if (iEglContext == null) {
			return;
		}
		iEglContext.makeNothingCurrent();
	}

	@Override
	public void makeCurrentReadFrom(EglSurface eglSurface) {
		if (iEglContext != null && mEGLSurface != null) {
			// Draws into this surface while reading pixels from the other one; the private field
			// of the other instance is readable because both share this class.
			iEglContext.makeCurrent(mEGLSurface, eglSurface.mEGLSurface);
		}
	}

	@Override
	public boolean swapBuffers() {
		if (iEglContext != null && mEGLSurface != null) {
			boolean b = iEglContext.swapBuffers(mEGLSurface);
			if (!b) {
				// A failed swap is logged and returned as false, not thrown.
				Log.d(TAG, "WARNING: swapBuffers() failed");
			}
			return b;
		} else {
			return false;
		}
	}

	@Override
	public void setPresentationTime(long nsecs) {
		if (iEglContext != null && mEGLSurface != null) {
			iEglContext.setPresentationTime(mEGLSurface, nsecs);
		}
	}

	@Override
	public EglContext getContext() {
		return iEglContext;
	}


	@Override
	public void setEglSurfaceRender(EGLSurfaceRender eglSurfaceRender) {
		this.eglSurfaceRender = eglSurfaceRender;
	}

	/**
	 * Returns false without drawing when there is no renderer or the surface cannot be made
	 * current, so callers know nothing was drawn.
	 */
	protected boolean onRender() {
		if (iEglContext == null || mEGLSurface == null) {
			LogUtils.warn("EGLSurface not init, can not render");
			return false;
		}
		if (eglSurfaceRender == null) {
			return false;
		}
		if (!makeCurrent()) {
			return false;
		}
		// onSurfaceCreate runs after makeCurrent, so any GL objects it creates belong to this
		// surface's current context.
		if (!renderCreate) {
			eglSurfaceRender.onSurfaceCreate();
			renderCreate = true;
		}
		eglSurfaceRender.onSurfaceRender();
		return true;
	}

	@Override
	public boolean render() {
		if (onRender()) {
			// The swap result is not checked, so render still returns true when the swap itself
			// fails.
			swapBuffers();
			return true;
		} else {
			return false;
		}
	}


	@Override
	public final void release() {
		// The surface is made current first so onRelease and onSurfaceRelease can free GL objects
		// in the context they were created in; it is then unbound before EGL destroys the surface.
		makeCurrent();
		onRelease();
		if (eglSurfaceRender != null && renderCreate) {
			eglSurfaceRender.onSurfaceRelease();
		}
		makeNothingCurrent();
		if (iEglContext != null) {
			iEglContext.releaseSurface(mEGLSurface);
		}
		this.mEGLSurface = EGL14.EGL_NO_SURFACE;
		this.mHeight = 0;
		this.mWidth = 0;
		init = false;
		renderCreate = false;
	}

	/**
	 * Subclass hook that runs with this surface current, before the renderer's onSurfaceRelease.
	 */
	protected void onRelease() {
	}
}
