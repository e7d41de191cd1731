/*
 * Collects Runnables from any thread and runs them in FIFO order on the thread that calls run,
 * locking the instance for every access.
 */
package com.jalnelix.android.lib.media.mediakit.v2.data;

import java.util.LinkedList;

public class RunQueue {

    private LinkedList<Runnable> runnableList = new LinkedList<>();

    public RunQueue() {
    }

    public void run() {
        synchronized (this) {
            while (!runnableList.isEmpty()) {
                // Tasks run while the lock is held, so post from another thread waits until the
                // drain ends.
                runnableList.removeFirst().run();
            }
        }
    }

    public void post(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        synchronized (this) {
            runnableList.addLast(runnable);
        }
    }

    public void release() {
        synchronized (this) {
            runnableList.clear();
        }
    }
}
