/*
 * Turns whatever is written to getSurface() into an OES texture that can be drawn into other
 * textures. The constructor sizes the OES texture to the rotated video dimensions, wraps it in a
 * SurfaceTexture and a Surface, and sets the renderer's texture matrix to undo the video rotation
 * and flip vertically. onFrameAvailable raises a flag under mFrameSyncObject and wakes any waiter.
 * nextFrame waits for that flag and latches the image with updateTexImage, while clearFrame
 * discards a pending image. renderToTexture draws the latched image into a target texture, fitted
 * within the maximum size. The latching calls need the GL context current on the calling thread.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GLContext;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLOESTextureRender;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.TextureRotation;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

/**
 * 将写入Surface的视频图像转换为可渲染到其他纹理的OES纹理
 *
 */
class VideoFrameSurface implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * mFrameCount works as a flag: onFrameAvailable sets it to 1 no matter how many images arrive,
     * and latching or releasing resets it to 0.
     */
    private final Object mFrameSyncObject = new Object();     // guards mFrameCount

    private final SurfaceTexture mSurfaceTexture;

    private final Surface mSurface;
    private final GLOESTextureRender mRender;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mRelease = false;
    private int mFrameCount;
    private VideoSource mediaSource;
    private int maxTextureWidth;
    private int maxTextureHeight;
    private int oldMaxTextureWidth = -1;
    private int oldMaxTextureHeight = -1;

    private static final float[] V_FLIP_MATRIX = MatrixUtils.newMatrix();

    static {
        // 转换成OpenGL中坐标系，需要上下颠倒
        Matrix.scaleM(V_FLIP_MATRIX, 0, 1, -1, 1);
        // The translate is applied to coordinates first and the scale second, so y becomes 1 - y:
        // 0 maps to 1 and 1 maps to 0, which flips the texture vertically within the unit square.
        Matrix.translateM(V_FLIP_MATRIX, 0, 0, -1, 0);
    }

    VideoFrameSurface(VideoSource source) {
        this.mediaSource = source;
        GLTexture videoTexture = GLTexture.obtainOES();
        videoTexture.setTextureWidth(source.getVideoRotationWidth());
        videoTexture.setTextureHeight(source.getVideoRotationHeight());
        mSurfaceTexture = new SurfaceTexture(videoTexture.getTextureId());
        mSurface = new Surface(mSurfaceTexture);
        // On API 21 and later, availability callbacks are posted to the main looper, so they do
        // not depend on the looper of the thread that waits in nextFrame.
        if(Build.VERSION.SDK_INT >= 21) {
            mSurfaceTexture.setOnFrameAvailableListener(this, mMainHandler);
        } else {
            mSurfaceTexture.setOnFrameAvailableListener(this);
        }
        mRender = new GLOESTextureRender();
        GLContext.checkOpenGLError();
        // Loading 360 minus the rotation inverts it, so a 90-degree video loads 270 degrees; the
        // result is then combined with the vertical flip in the same texture matrix.
        TextureRotation.loadRotation(360 - source.getVideoRotation(), mRender.getTextureMatrix());
        MatrixUtils.multiplyMatrix(mRender.getTextureMatrix(), V_FLIP_MATRIX, mRender.getTextureMatrix());
        mRender.setTexture(videoTexture);
        GLContext.checkOpenGLError();
    }

    /**
     * 清理
     */
    public void release() {
        // A second release returns immediately. Zeroing the flag and notifying means a thread
        // waiting in nextFrame finds no image to latch and leaves once its timeout passes.
        if (mRelease) return;
        mRelease = true;

        synchronized (mFrameSyncObject){
            mFrameCount = 0;
            mFrameSyncObject.notifyAll();
        }
        this.mSurface.release();
        this.mSurfaceTexture.release();
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Latches the next buffer into the texture, waiting up to 1000ms.  Must be called from a
     * thread that has an OpenGL context.
     */
    public void nextFrame() {
        nextFrame(1000);
    }

    /**
     * 释放当前已到达但未读取的图像
     *
     */
    public void clearFrame() {
        if (mRelease) return;
        synchronized (mFrameSyncObject) {
            if(mFrameCount > 0) {
                // updateTexImage consumes the pending image and releaseTexImage then drops it from
                // the texture, so the next nextFrame waits for a newer image.
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.releaseTexImage();
                mFrameCount = 0;
            }
        }
    }

    /**
     * 直到有了图像（或超时），再读取纹理信息
     *
     */
    public void nextFrame(long timeOutMillis) {
        if (mRelease) return;
        synchronized (mFrameSyncObject) {
            // The wait is done in 10 ms steps, with the elapsed time checked after each step. With
            // the default 1000 ms timeout, the method gives up after roughly 1010 ms without
            // latching, and the texture keeps its previous image.
            long frameWaitTime = System.currentTimeMillis();
            while (mFrameCount <= 0) {
                try {
                    mFrameSyncObject.wait(10);
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                if (System.currentTimeMillis() - frameWaitTime > timeOutMillis) break;
            }
            if(mFrameCount > 0) {
                mSurfaceTexture.updateTexImage();
                mFrameCount = 0;
            }
        }
    }

    public void renderToTexture(GLTexture texture) {
        // The size is recomputed only when the maximum bounds change, starting from -1 so the
        // first call always sets it. The fit matches the decoder's: a rotated 1080x1920 video with
        // a 720x720 maximum gives ratio min(0.667, 0.375) = 0.375, which yields 405x720. A maximum
        // of 0 or a ratio of 1 or more keeps the original size.
        if(maxTextureWidth != oldMaxTextureWidth || maxTextureHeight != oldMaxTextureHeight) {
            int originVideoWidth = mediaSource.getVideoRotationWidth();
            int originVideoHeight = mediaSource.getVideoRotationHeight();
            oldMaxTextureWidth = maxTextureWidth;
            oldMaxTextureHeight = maxTextureHeight;
            float ratioX = maxTextureWidth * 1.0f / originVideoWidth;
            float ratioY = maxTextureHeight * 1.0f / originVideoHeight;
            float ratio = Math.min(ratioX, ratioY);
            if(ratio > 0 && ratio < 1) {
                mRender.setFrameWidth((int)(originVideoWidth * ratio));
                mRender.setFrameHeight((int)(originVideoHeight * ratio));
            } else {
                mRender.setFrameWidth(originVideoWidth);
                mRender.setFrameHeight(originVideoHeight);
            }
        }
        // Draws the currently latched OES image; if nextFrame has not latched a new one, the
        // previous image is drawn again.
        texture.render(mRender);
    }

    /**
     * 设置最大纹理宽度
     * @param textureWidth 最大纹理宽度
     */
    public void setMaxTextureWidth(int textureWidth) {
         this.maxTextureWidth = textureWidth;
    }

    /**
     * 设置最大纹理高度
     * @param textureHeight 最大纹理高度
     */
    public void setMaxTextureHeight(int textureHeight) {
        this.maxTextureHeight = textureHeight;
    }

    public void putTextureCoordinate(float[] textureCoordinate) {
        mRender.putTextureCoordinate(textureCoordinate);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject){
            mFrameCount = 1;
            mFrameSyncObject.notifyAll();
        }
    }
}
