/*
 * Dispatches numbered messages on the render thread's Looper to CameraRenderer, and runs Runnables
 * queued through queueTask. It holds the renderer only weakly, so once the renderer is collected,
 * incoming messages are dropped. Queued tasks run in the order they were added, under the
 * handler's lock, at the start of each handled message and before that message's own case.
 */
package com.jalnelix.android.lib.media.mediakit.camera.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RenderHandler extends Handler {
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();
    private final WeakReference<CameraRenderer> rendererRef;

    public RenderHandler(Looper looper, CameraRenderer renderer) {
        super(looper);
        rendererRef = new WeakReference<>(renderer);
    }

    @Override
    public void handleMessage(Message msg) {
        CameraRenderer renderer = rendererRef.get();
        if (renderer == null) {
            return;
        }
        // Tasks run first so that a texture attached through setSurfaceTexture is in place before
        // a draw message is handled in the same pass.
        runPendingTasks();
        renderer = rendererRef.get();
        switch (msg.what) {
            // Message 1 accepts a SurfaceHolder, Surface or SurfaceTexture; any other object is
            // ignored.
            case 1:
                if (msg.obj instanceof SurfaceHolder) {
                    renderer.handleSurfaceCreated(((SurfaceHolder) msg.obj).getSurface());
                    return;
                } else if (msg.obj instanceof Surface) {
                    renderer.handleSurfaceCreated((Surface) msg.obj);
                    return;
                } else if (msg.obj instanceof SurfaceTexture) {
                    renderer.handleSurfaceCreated((SurfaceTexture) msg.obj);
                    return;
                } else {
                    return;
                }
            case 2:
                renderer.handleSurfaceChanged(msg.arg1, msg.arg2);
                return;
            case 4:
                renderer.handleDrawFrame();
                return;
            case 8:
                renderer.handleInputSizeChanged(msg.arg1, msg.arg2);
                return;
            default:
                return;
        }
    }

    void runPendingTasks() {
        synchronized (this) {
            while (!pendingTasks.isEmpty()) {
                // Tasks are taken from the front, so they run in queue order. The lock is
                // reentrant, so a task that queues another task sees it run in this same loop.
                Runnable task = pendingTasks.remove(0);
                if (task != null) {
                    task.run();
                }
            }
        }
    }

    void clearPendingTasks() {
        synchronized (this) {
            if (pendingTasks != null && !pendingTasks.isEmpty()) {
                pendingTasks.clear();
            }
        }
    }

    /**
     * Adding a task posts no message, so the task waits for the next message this handler handles.
     */
    public void queueTask(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("runnable must not be null");
        }
        synchronized (this) {
            pendingTasks.add(r);
            notifyAll();
        }
    }
}
