/*
 * Creates named, non-daemon threads in one thread group and can apply an Android process priority
 * inside each thread. An optional callback is notified before and after each creation. The
 * constructors differ only in whether they take a prefix and a callback; without a prefix the name
 * starts with "VThreadFactory".
 */
package com.jalnelix.android.lib.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class VThreadFactory implements ThreadFactory {
    public ThreadGroup group;
    private AtomicInteger mThreadNumber;
    public int mThreadPriority;
    public String mPrefix;
    public NewThreadCallback mCallback;

    public VThreadFactory(int aThreadPriority) {
        // The group comes from the security manager if one is installed. Otherwise it comes from
        // the thread that constructs the factory, not the one that later calls newThread.
        SecurityManager lSecManager = System.getSecurityManager();
        if (lSecManager != null) {
            group = lSecManager.getThreadGroup();
        }
        if (group == null) {
            group = Thread.currentThread().getThreadGroup();
        }
        mThreadNumber = new AtomicInteger(1);
        mThreadPriority = aThreadPriority;
        mPrefix = "VThreadFactory";
        mCallback = null;
    }

    public VThreadFactory(final int aThreadPriority, String prefix) {
        SecurityManager lSecManager = System.getSecurityManager();
        if (lSecManager != null) {
            group = lSecManager.getThreadGroup();
        }
        if (group == null) {
            group = Thread.currentThread().getThreadGroup();
        }
        mThreadNumber = new AtomicInteger(1);
        mThreadPriority = aThreadPriority;
        mPrefix = prefix;
        mCallback = null;
    }

    public VThreadFactory(final int aThreadPriority, String prefix,NewThreadCallback callback) {
        SecurityManager lSecManager = System.getSecurityManager();
        if (lSecManager != null) {
            group = lSecManager.getThreadGroup();
        }
        if (group == null) {
            group = Thread.currentThread().getThreadGroup();
        }
        mThreadNumber = new AtomicInteger(1);
        mThreadPriority = aThreadPriority;
        mPrefix = prefix;
        mCallback = callback;
    }

    @Override
    public Thread newThread(final Runnable r) {

        Runnable realRunnable;
        // With the default priority the task runs unwrapped. Otherwise the wrapper sets the
        // priority from inside the new thread, because setThreadPriority applies to the calling
        // thread, and ignores any failure so the task still runs.
        if (mThreadPriority == android.os.Process.THREAD_PRIORITY_DEFAULT) {
            realRunnable = r;
        } else {
            realRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(mThreadPriority);
                    }catch (Throwable ignore) {
                    }
                    r.run();
                }
            };
        }


        if (mCallback != null) {
            // This runs on the thread requesting a new thread, before the Thread object exists.
            mCallback.beforeCreateNewThread();
        }
        Thread lRetVal = new Thread(group
                , realRunnable
                , String.format("%s-%s-thread", mPrefix, mThreadNumber.getAndIncrement()));

        // A new thread inherits daemon status from its creator, so this step makes every created
        // thread non-daemon.
        if (lRetVal.isDaemon()) {
            lRetVal.setDaemon(false);
        }
        if (mCallback != null) {
            mCallback.afterCreateNewThread(lRetVal);
        }

        return lRetVal;
    }


    public interface NewThreadCallback {

        void beforeCreateNewThread();

        void afterCreateNewThread(Thread thread);

    }
}
