/*
 * Holds one process-wide thread pool for small background tasks, reached through execute or the
 * public executor field. Idle threads, the core one included, end after 30 seconds.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description 简单IO任务的线程池
 */
public class IoExecutor {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Math.min with 1 makes the core size 1 on every device, while up to 2 × processors + 1
     * threads may run.
     */
    private static final int CORE_POOL_SIZE = Math.min(CPU_COUNT, 1);
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * ThreadPoolExecutor adds threads beyond the core one only when this 128-slot queue is full.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "IoThread #" + threadCount.getAndIncrement());
        }
    };

    public static final Executor executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            30,
            TimeUnit.SECONDS,
            workQueue,
            threadFactory
    ) {
        @Override
        public void execute(Runnable command) {
            try {
                super.execute(command);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    };

    static {
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
