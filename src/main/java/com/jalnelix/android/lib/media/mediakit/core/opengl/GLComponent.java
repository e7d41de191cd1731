/*
 * Base class for objects that own GL resources tied to the GL context current on the calling
 * thread. create() runs onCreate() once, then registers with the current GLContext as a release
 * listener, whose onContextRelease() releases the component. release() runs onRelease() once, and
 * only if create() ran, then unregisters from the current context. Both flags only go from false
 * to true, so a released component can never be created again.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

public abstract class GLComponent implements GLContext.ContextReleaseListener {
    
    private boolean create;
    private boolean release;
    
    public final void create() {
        // A second call is ignored, including one made after release.
        if (create) {   return;  }
        create = true;
        final GLContext context = GLContext.getCurrentGLContext();
        onCreate();
        context.addContextReleaseListener(this);
    }
    
    public final void release() {

        if (release) {  return; }
        release = true;


        // A component released without ever being created only sets the flag, so onRelease() never
        // runs on uninitialised state.
        if (create) {
            onRelease();
            // The listener is removed from whatever context is current at this point, so release()
            // should run with the same context current as create().
            final GLContext context = GLContext.getCurrentGLContext();
            context.removeContextReleaseListener(this);
        }
    }
    
    public boolean isRelease() {
        return release;
    }
    
    public boolean isCreate() {
        return create;
    }
    
    /**
     * need create and check release
     */
    public boolean isValid() {
        return isCreate() && !isRelease();
    }

    public boolean isUnavailable() {
        return !isValid();
    }
    
    /*
      the component has been released when destroy gl context
      we not need to create again
    */
    @Override
    public void onContextRelease(GLContext context) {
        release();
    }

    protected abstract void onCreate();
    protected abstract void onRelease();

    /**
     * check valid state
     *
     * @return 是否合法
     */
    public boolean checkValid() {
        // An uncreated component throws, while a released one only goes through
        // LogUtils.throwDebugError and returns false.
        if (!isCreate()) {
            throw new IllegalStateException("it is not created, please create");
        }
        if (isRelease()) {
            LogUtils.throwDebugError("it is released, can not do this");
            return false;
        }
        return true;
    }


}
