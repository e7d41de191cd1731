package com.jalnelix.android.lib.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Adds a thread for each task until maximumPoolSize threads run; only then are further tasks
 * buffered, and they run as threads come free. A plain ThreadPoolExecutor with an unbounded queue
 * would never grow past its core size.
 */
public class OverFlowBufferThreadPool extends ThreadPoolExecutor {

    public OverFlowBufferThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                    ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new OverFlowQueue(), threadFactory,
                new BufferOverFlow());
        ((OverFlowQueue) getQueue()).pool = this;
    }

    /**
     * Refuses a task while the pool may still grow, which makes the pool start a new thread.
     */
    private static final class OverFlowQueue extends LinkedBlockingQueue<Runnable> {
        private ThreadPoolExecutor pool;

        @Override
        public boolean offer(Runnable runnable) {
            if (pool.getPoolSize() < pool.getMaximumPoolSize()) {
                return false;
            }
            return super.offer(runnable);
        }

        void buffer(Runnable runnable) {
            super.offer(runnable);
        }
    }

    /**
     * The pool is at its maximum (or has just grown to it): buffer the task.
     */
    private static final class BufferOverFlow implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            if (executor.isShutdown()) {
                throw new java.util.concurrent.RejectedExecutionException("pool is shut down");
            }
            ((OverFlowQueue) executor.getQueue()).buffer(runnable);
        }
    }
}
