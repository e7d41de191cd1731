/*
 * Wraps one preview surface in an EGL window surface that is bound to whichever thread first
 * prepares it successfully. Later update and release calls run inline when made on that thread.
 * Otherwise they are posted to that thread's Looper, and without a Looper they are dropped. A
 * failed prepare is not retried until the surface or the EGL context changes to an unequal object.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.WindowSurface;

import java.util.Objects;

class WDVideoSurface implements VideoSurface {
    private volatile EglContext eglCore;
    private volatile Object surface;
    private volatile long eglThreadId;
    private volatile boolean released = false;
    /**
     * Latches a failed prepare, so it is not retried on every frame. setEglContext and setSurface
     * clear it when given an object not equal to the current one.
     */
    private boolean prepareFail = false;
    private VideoSurfaceRender videoSurfaceRender;
    private WindowSurface windowSurface;
    private Handler eglHandler;

    public WDVideoSurface() {
        videoSurfaceRender = new VideoSurfaceRender();
        windowSurface = new WindowSurface();
        windowSurface.setEglSurfaceRender(videoSurfaceRender);
    }


    @Override
    public void prepare() {
        synchronized (this){
            // Nothing to do if the surface is already bound, or if it failed with the same surface
            // and context.
            if(eglThreadId>0||prepareFail){
                return ;
            }
            windowSurface.setSurface(surface);
            windowSurface.setEglContext(eglCore);
            if(windowSurface.prepare()){
                // The preparing thread owns the EGL surface; its id and Looper decide where update
                // and release run.
                eglThreadId = Thread.currentThread().getId();
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    eglHandler = new Handler(looper);
                }
                prepareFail = false;
                released = false;
            }else{
                this.prepareFail = true;
            }
        }
    }

    @Override
    public void setEglContext(EglContext conext) {
        if(!Objects.equals(conext,this.eglCore)){
            this.prepareFail = false;
        }
        this.eglCore = conext;
    }

    @Override
    public void setSurface(Object surface) {
        if(!Objects.equals(surface, this.surface)){
            this.prepareFail = false;
        }
        this.surface = surface;
    }

    @Override
    public void update() {
        post(() -> {
            // Before each draw, the output size follows the window surface's current size.
            videoSurfaceRender.setOutputSize(windowSurface.getWidth(),windowSurface.getHeight());
            windowSurface.render();
        });
    }

    @Override
    public void release() {
        synchronized (this){
            // Never bound: there is nothing to tear down, so the surface is only marked released.
            if(eglThreadId<=0){
                released =true;
                return;
            }
        }
        boolean posted = post(() -> {
            windowSurface.release();
        });
        if (!posted) {
            // Not run or queued (no Looper on the owning thread): stay unreleased so release can
            // be called again on the owning thread.
            return;
        }
        // Clearing the thread id lets a later prepare bind the surface again.
        released = true;
        eglThreadId = 0;
    }

    @Override
    public boolean isRelease() {
        return released;
    }

    @Override
    public Object getSurface() {
        return surface;
    }

    @Override
    public void setTextureId(int textureId) {
        videoSurfaceRender.setTextureId(textureId);
    }

    @Override
    public void setTextureSize(int width, int height) {
        videoSurfaceRender.setInputSize(width, height);
    }

    @Override
    public void setPreviewSize(int width, int height) {
        videoSurfaceRender.setOutputSize(width,height);
    }

    @Override
    public void setRotation(int rotation){
        videoSurfaceRender.setRotation(rotation);
    }

    private synchronized boolean isCurrentThread() {
        return Thread.currentThread().getId() == eglThreadId;
    }
    private boolean post(Runnable runnable) {
        if (runnable == null) {
            return false;
        }
        synchronized (WDVideoSurface.this) {
            // Before a successful prepare, or after release, work is refused and reported as not
            // posted.
            if (released || eglThreadId <= 0) {
                return false;
            }
        }
        if (isCurrentThread()) {
            runnable.run();
            return true;
        } else {
            synchronized (WDVideoSurface.this) {
                if (eglHandler != null) {
                    return eglHandler.post(runnable);
                }
            }
        }
        return false;
    }
}
