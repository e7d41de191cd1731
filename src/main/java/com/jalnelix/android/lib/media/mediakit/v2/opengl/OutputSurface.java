/*
 * Receives decoded frames into a SurfaceTexture bound to an external OES texture and redraws each
 * one, rotated, into the texture returned by getTextureId. Callers set the EglContext and input
 * size, then call prepare once; onPrepare makes the context current through a private buffer
 * surface when needed, builds the drawers and attaches a SurfaceTexture whose Surface a producer
 * writes into. Each awaitFrame waits for onFrameAvailable to set the shared frameAvailable flag,
 * latches the frame, then draws. prepare and release each run at most once, and after release the
 * object cannot be prepared again.
 */
package com.jalnelix.android.lib.media.mediakit.v2.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.Matrix;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;
import com.jalnelix.android.lib.media.mediakit.util.IoExecutor;
import com.jalnelix.android.lib.media.mediakit.v2.texture.OESTextureDrawer;
import com.jalnelix.android.lib.media.mediakit.v2.texture.OverlayDrawer;

import java.util.Objects;

public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
	private final Object frameSyncObject = new Object();     // guards frameAvailable
	private SurfaceTexture surfaceTexture;
	private Surface surface;

	private EglBufferSurface eglBufferSurface;

	private OverlayDrawer overlayDrawer;
	private OESTextureDrawer oesDrawer;

	/**
	 * Set by onFrameAvailable on the SurfaceTexture callback thread and cleared by awaitFrame,
	 * always under frameSyncObject.
	 */
	private volatile boolean frameAvailable;

	private int oesTextureId = -1;
	private int textureId = -1;
	private int rotation = 0;


	private int mInputWidth;
	private int mInputHeight;

	private boolean prepare = false;
	private boolean release = false;
	private EglContext eglContext;


	private int videoRotation = 0;
	/**
	 * Holds the last unreduced sum of rotations, so the texture matrix is rebuilt only when that
	 * sum changes.
	 */
	private int lastFinalRotation = Integer.MIN_VALUE;


	public void prepare() {
		if (prepare || release) return;
		prepare = true;
		onPrepare();
	}

	public void release() {
		if (release) return;
		release = true;
		onRelease();
	}

	protected void onPrepare() {
		// When the caller's thread does not already hold this context, a private buffer surface
		// makes it current; it is kept for awaitFrame and freed in onRelease.
		if (!Objects.equals(EGL14.eglGetCurrentContext(), eglContext.getEGLContext())) {
			eglBufferSurface = new EglBufferSurface();
			eglBufferSurface.setEglContext(eglContext);
			eglBufferSurface.prepare();
			eglBufferSurface.makeCurrent();
		}

		oesTextureId = GlUtils.createOesTexture();
		overlayDrawer = new OverlayDrawer();

		oesDrawer = new OESTextureDrawer();
		// The input size must be set before prepare, because it is copied into the drawer here.
		oesDrawer.setTextureSize(mInputWidth, mInputHeight);
		oesDrawer.setClipTexture(false);
		overlayDrawer.addRender(oesDrawer);

		// The SurfaceTexture is built on another thread and detached at once. This thread waits
		// until it is ready, then attaches it to oesTextureId in the current context.
		IoExecutor.execute(() -> {
			SurfaceTexture texture = new SurfaceTexture(0);
			try {
				texture.detachFromGLContext();
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (OutputSurface.this) {
				surfaceTexture = texture;
				OutputSurface.this.notifyAll();
			}
		});

		try {
			synchronized (OutputSurface.this) {
				// The wait repeats in 2.5 second steps until the worker publishes the texture, and
				// notifyAll on this monitor wakes it early.
				while (surfaceTexture == null) {
					OutputSurface.this.wait(2500);
				}
			}
		} catch (InterruptedException e) {
			LogUtils.warn(e);
		}


		oesDrawer.setTextureId(oesTextureId);
		surfaceTexture.setOnFrameAvailableListener(this);
		// Attaching binds the detached SurfaceTexture to the OES texture created above in the
		// current context, so frames land in oesTextureId.
		surfaceTexture.attachToGLContext(oesTextureId);
		surface = new Surface(surfaceTexture);
	}


	public int getTextureId() {
		// Stays -1 until the first awaitFrame has drawn.
		return textureId;
	}

	public Surface getSurface() {
		return surface;
	}

	public boolean awaitFrame() {
		if (!prepare || release) return false;
		if (!Objects.equals(EGL14.eglGetCurrentContext(), eglContext.getEGLContext())) {
			if (eglBufferSurface != null) {
				eglBufferSurface.makeCurrent();
			}
		}
		synchronized (frameSyncObject) {
			long time = System.currentTimeMillis();
			while (!frameAvailable) {
				try {
					// Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
					// stalling if it doesn't arrive.
					frameSyncObject.wait(10);
				} catch (Exception e) {
					LogUtils.error(e);
				}
				if (System.currentTimeMillis() - time > 2000) {
					LogUtils.error("outputSurface is awaitFrame timeOut");
					break;
				}
			}
			// The flag is cleared even after a timeout, and the frame is still latched and drawn,
			// so awaitFrame returns true in that case too.
			frameAvailable = false;
		}

		// Latch the data.
		surfaceTexture.updateTexImage();

		int finalRotation = videoRotation + rotation;
		if (lastFinalRotation != finalRotation) {
			lastFinalRotation = finalRotation;

			// Reduces the sum into the open range minus 360 to 360, for example 90 plus 270 gives
			// 360 and becomes 0.
			while (finalRotation >= 360.0f) {
				finalRotation -= 360.0f;
			}
			while (finalRotation <= -360.0f) {
				finalRotation += 360.0f;
			}

			// Integer division rounds toward zero to a multiple of 90, so 100 becomes 90 and minus
			// 100 becomes minus 90.
			finalRotation = (finalRotation / 90) * 90;

			float[] matrix = MatrixUtils.newMatrix();
			MatrixUtils.getTextureRotationMatrix(finalRotation, matrix);
			// Scaling y by minus one after translating it by minus one maps each texture y to 1
			// minus y, a vertical flip inside the unit square applied before the rotation.
			Matrix.scaleM(matrix, 0, 1.0f, -1.0f, 1.0f);
			Matrix.translateM(matrix, 0, 0.0f, -1.0f, 0.0f);
			oesDrawer.setTextureMatrix(matrix);
		}

		// Quarter turns swap the sides, so a 1920 by 1080 input at 90 degrees is drawn into a 1080
		// by 1920 viewport; on later frames finalRotation is the unreduced sum, whose remainder by
		// 180 matches for multiples of 90.
		final int outputWidth = finalRotation % 180 == 0 ? mInputWidth : mInputHeight;
		final int outputHeight = finalRotation % 180 == 0 ? mInputHeight : mInputWidth;

		oesDrawer.setViewPort(0, 0, outputWidth, outputHeight);
		overlayDrawer.setViewPort(0, 0, outputWidth, outputHeight);
		textureId = overlayDrawer.draw();

		return true;
	}

	public void setOutputSize(int outputWidth, int outputHeight) {

	}

	protected void onRelease() {

		if (overlayDrawer != null) {
			overlayDrawer.release();
			this.oesDrawer = null;
		}

		// The Surface is released before the SurfaceTexture it wraps, and the buffer surface last.
		if (surface != null) {
			surface.release();
			surface = null;
		}

		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}

		if (eglBufferSurface != null) {
			eglBufferSurface.release();
			eglBufferSurface = null;
		}

		this.overlayDrawer = null;

		oesTextureId = -1;
		textureId = -1;
		// Only the caller-set rotation is reset; videoRotation and the input size are kept.
		rotation = 0;
	}

	public void setVideoRotation(int rotation) {
		this.videoRotation = rotation;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (frameSyncObject) {
			// Sets the flag inside the lock so awaitFrame cannot miss the signal between its check
			// and its wait.
			frameAvailable = true;
			frameSyncObject.notifyAll();
		}
	}

	public void setInputSize(int inputWidth, int inputHeight) {
		this.mInputHeight = inputHeight;
		this.mInputWidth = inputWidth;
	}

	public void setEglContext(EglContext eglContext) {
		this.eglContext = eglContext;
	}
}
